package kd.bos.ksql;

import org.apache.log4j.Logger;

import kd.bos.ksql.shell.trace.LogItem;

/**
 * SQL inspection: when the system property ksql.inspectsql is true, every statement a KSQL
 * connection runs is written to the logger "kd.bos.ksql.inspect", slow ones (more than
 * ksql.inspectsql.slowms milliseconds, default 3000) as warnings.
 */
public class InspectSqlManageAdpter {
    private static final Logger inspectLogger = Logger.getLogger("kd.bos.ksql.inspect");

    private InspectSqlManageAdpter() {
    }

    public static boolean isEnable() {
        return Boolean.getBoolean("ksql.inspectsql");
    }

    public static void filter(LogItem item) {
        if (item == null) {
            return;
        }
        if (item.timespan > Long.getLong("ksql.inspectsql.slowms", 3000L)) {
            inspectLogger.warn("slow sql: " + item);
        } else {
            inspectLogger.info(item);
        }
    }
}
