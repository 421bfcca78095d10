/*
 * Empty implementation of MCTenant that declares no members of its own.
 */
package kd.bos.tenant.impl;

import kd.bos.tenant.MCTenant;

public class MCTenantApiImpl implements MCTenant {
}
