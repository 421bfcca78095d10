package kd.bos.audit.sql;

import kd.bos.audit.Audit;

/**
 * Audits queries that filter a primary key by a range, under "forbid_pk_range".
 */
public class ForbidPKRangeFilter {

    private static final String audit_name = "forbid_pk_range";

    public static boolean isEnable() {
        return Audit.isEnable(audit_name);
    }

    public static boolean audit(String sql) {
        return Audit.auditDirect(audit_name, 1, 0, 0, sql);
    }
}
