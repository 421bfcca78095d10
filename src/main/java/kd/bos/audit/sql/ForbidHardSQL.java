package kd.bos.audit.sql;

import kd.bos.audit.Audit;

/**
 * Audits SQL run without parameters (values written into the text), under "forbid_hard_sql".
 */
public class ForbidHardSQL {

    private static final String audit_name = "forbid_hard_sql";

    public static boolean isEnable() {
        return Audit.isEnable(audit_name);
    }

    public static boolean audit(String sql) {
        return isEnable() && Audit.auditDirect(audit_name, 1, 0, 0, sql);
    }
}
