/*
 * Final, empty implementation of MCTenant that declares no members and cannot be subclassed.
 */
package kd.bos.tenant.impl;

import kd.bos.tenant.MCTenant;

public final class MCTenantImpl implements MCTenant {
}
