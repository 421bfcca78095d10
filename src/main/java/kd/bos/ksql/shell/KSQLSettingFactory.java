package kd.bos.ksql.shell;

/**
 * Statement settings of KSQL connections, from the system properties ksql.fetchSize and
 * ksql.sqlExecuteTimeout (seconds); 0 or less keeps the driver default.
 */
public class KSQLSettingFactory {
    private static final KSQLSettingFactory instance = new KSQLSettingFactory();

    private KSQLSettingFactory() {
    }

    public static KSQLSettingFactory getInstance() {
        return instance;
    }

    public int getFetchSize() {
        return Integer.getInteger("ksql.fetchSize", 0);
    }

    public int getSQLExecute_TimeOut() {
        return Integer.getInteger("ksql.sqlExecuteTimeout", 0);
    }
}
