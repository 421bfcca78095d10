/*
 * Forwards audit reports and log lines to a single installed logger subclass; until setInstance is
 * called, report returns false and log drops the message.
 */
package kd.bos.audit;

public abstract class AuditLogger {
    public static final String name = "AuditLogger";
    private static AuditLogger instance;

    public static void setInstance(AuditLogger logger) {
        instance = logger;
    }

    public static boolean report(CostItem ci, String message) {
        if (instance != null) {
            Audit audit = Audit.get();
            // The context is null when the thread has no Audit.
            return instance.report0(ci, message, audit == null ? null : audit.getAuditLogContext());
        }
        return false;
    }

    public static void log(String message) {
        if (instance != null) {
            instance.log0(message);
        }
    }

    protected abstract boolean report0(CostItem ci, String message, AuditLogContext context);

    protected abstract void log0(String message);
}
