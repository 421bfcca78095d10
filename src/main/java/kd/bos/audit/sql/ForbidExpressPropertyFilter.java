package kd.bos.audit.sql;

import kd.bos.audit.Audit;

/**
 * Audits queries that filter on an expression property, under "forbid_express_property".
 */
public class ForbidExpressPropertyFilter {

    private static final String audit_name = "forbid_express_property";

    public static boolean isEnable() {
        return Audit.isEnable(audit_name);
    }

    public static boolean audit(String sql) {
        return Audit.auditDirect(audit_name, 1, 0, 0, sql);
    }
}
