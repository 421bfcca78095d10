/*
 * Builds a "tenantId#accountId" key from the current request context, used to scope per-tenant,
 * per-account state.
 */
package kd.bos.db.sharding;

import kd.bos.db.RequestContextInfo;

public class TentantAccountAble {

    public String getTentantAccountKey() {
        RequestContextInfo rc = RequestContextInfo.get();
        return rc.getTenantId() + "#" + rc.getAccountId();
    }
}
