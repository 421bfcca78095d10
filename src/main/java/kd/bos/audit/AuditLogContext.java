/*
 * Supplies trace id, account name and version for audit reports.
 */
package kd.bos.audit;

public interface AuditLogContext {
    public abstract String getTraceId();

    public abstract String getAccountName();

    public abstract String getVersion();
}
