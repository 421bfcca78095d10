/*
 * Holds process-wide xdb settings in one shared instance reached through get(), plus two static
 * hooks: the sharding config provider and the table manager factory. Every field is volatile and
 * each setter writes one field with no locking. A change is therefore seen by other threads on
 * their next read, but several settings are never updated together as one step.
 */
package kd.bos.xdb;

import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.tablemanager.DefaultTableManagerFactory;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;

/**
 * Process-wide settings of xdb: switches, logging, fetch size and timeout, the KSQL transfer,
 * the sharding config provider and the table manager factory.
 */
public class XDBConfig {

    /**
     * Created eagerly at class load, so get() never returns null and every caller shares the same
     * settings.
     */
    private static final XDBConfig instance = new XDBConfig();

    /**
     * Static rather than per instance. It stays null until setupShardingConfig is called, and the
     * getter returns that null as is.
     */
    private static volatile ShardingConfigProvider shardingConfigProvider;
    /**
     * Starts as a DefaultTableManagerFactory, so getTableManager works without setup.
     * setTableManagerFactory replaces it for all later calls.
     */
    private static volatile TableManagerFactory tableManagerFactory = new DefaultTableManagerFactory();

    /**
     * The boolean switches all start false until their setters are called.
     */
    private volatile boolean enableSharding;
    private volatile boolean enableStat;
    private volatile boolean useKSQL;
    /**
     * Null until setKSqlTransfer is called. useKSQL is a separate flag, and setting one does not
     * change the other.
     */
    private volatile KSQLTransfer kSqlTransfer;
    private volatile boolean enableLogShardingSQL;
    private volatile boolean enableLogNoShardingSQL;
    private volatile boolean enableLogOriginalSQL;
    private volatile boolean enableLogStat;
    private volatile boolean spaceAsEmptyString;
    private volatile boolean enableParallelExecute;
    /**
     * Defaults when nothing is set: parallel size 8, fetch size 1000 and a timeout of 300 seconds,
     * i.e. five minutes. The setters accept any int without a range check.
     */
    private volatile int parallelSize = 8;
    private volatile int queryFetchSize = 1000;
    private volatile int queryTimeoutSeconds = 300;

    public static XDBConfig get() {
        return instance;
    }

    public static void setupShardingConfig(ShardingConfigProvider provider) {
        shardingConfigProvider = provider;
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return shardingConfigProvider;
    }

    public static void setTableManagerFactory(TableManagerFactory factory) {
        tableManagerFactory = factory;
    }

    /**
     * Asks the current factory on each call, so a factory set later takes effect on the next call.
     * The TableManager is not cached here.
     */
    public static TableManager getTableManager() {
        return tableManagerFactory.getTableManager();
    }

    public boolean isEnableSharding() {
        return enableSharding;
    }

    public void setEnableSharding(boolean enableSharding) {
        this.enableSharding = enableSharding;
    }

    public boolean isEnableStat() {
        return enableStat;
    }

    public void setEnableStat(boolean enableStat) {
        this.enableStat = enableStat;
    }

    public boolean isUseKSQL() {
        return useKSQL;
    }

    public void setUseKSQL(boolean useKSQL) {
        this.useKSQL = useKSQL;
    }

    public KSQLTransfer getKSqlTransfer() {
        return kSqlTransfer;
    }

    public void setKSqlTransfer(KSQLTransfer kSqlTransfer) {
        this.kSqlTransfer = kSqlTransfer;
    }

    public boolean isEnableLogShardingSQL() {
        return enableLogShardingSQL;
    }

    public void setEnableLogShardingSQL(boolean enableLogShardingSQL) {
        this.enableLogShardingSQL = enableLogShardingSQL;
    }

    public boolean isEnableLogNoShardingSQL() {
        return enableLogNoShardingSQL;
    }

    public void setEnableLogNoShardingSQL(boolean enableLogNoShardingSQL) {
        this.enableLogNoShardingSQL = enableLogNoShardingSQL;
    }

    public boolean isEnableLogOriginalSQL() {
        return enableLogOriginalSQL;
    }

    public void setEnableLogOriginalSQL(boolean enableLogOriginalSQL) {
        this.enableLogOriginalSQL = enableLogOriginalSQL;
    }

    public boolean isEnableLogStat() {
        return enableLogStat;
    }

    public void setEnableLogStat(boolean enableLogStat) {
        this.enableLogStat = enableLogStat;
    }

    public boolean isSpaceAsEmptyString() {
        return spaceAsEmptyString;
    }

    public void setSpaceAsEmptyString(boolean spaceAsEmptyString) {
        this.spaceAsEmptyString = spaceAsEmptyString;
    }

    public boolean isEnableParallelExecute() {
        return enableParallelExecute;
    }

    public void setEnableParallelExecute(boolean enableParallelExecute) {
        this.enableParallelExecute = enableParallelExecute;
    }

    public int getParallelSize() {
        return parallelSize;
    }

    public void setParallelSize(int parallelSize) {
        this.parallelSize = parallelSize;
    }

    public int getQueryFetchSize() {
        return queryFetchSize;
    }

    public void setQueryFetchSize(int queryFetchSize) {
        this.queryFetchSize = queryFetchSize;
    }

    /**
     * Same setting as the query fetch size.
     */
    public void setFetchSize(int fetchSize) {
        this.queryFetchSize = fetchSize;
    }

    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }
}
