package kd.bos.audit.sql;

import kd.bos.audit.Audit;

/**
 * Audits every SQL statement run through the DB facade, under the audit item "sql".
 */
public class SqlAuditor {

    private static final String audit_sql_name = "sql";

    public static void auditAll(String sql) {
        if (Audit.isEnable(audit_sql_name)) {
            Audit.auditDirect(audit_sql_name, 1, 0, 0, sql);
        }
    }
}
