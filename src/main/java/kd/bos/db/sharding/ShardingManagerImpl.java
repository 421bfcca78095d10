/*
 * Singleton that sets XDB up for sharding and manages sharding configs for the current tenant and
 * account. setupXDB turns on sharding and KSQL, sets the log and statistics flags and the fetch
 * size, and installs a config provider and a table manager factory scoped by tenant and account.
 * The config methods delegate to that provider, which is assigned only in setupXDB, so setupXDB
 * must run first. addShardingConfigs replaces a main table's config group while holding that
 * table's distributed lock.
 */
package kd.bos.db.sharding;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.KSqlTransferImpl;
import kd.bos.dlock.DLock;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;

public class ShardingManagerImpl implements ShardingManager {

    public static ShardingManagerImpl instance = new ShardingManagerImpl();
    private AtomicBoolean configLoaded = new AtomicBoolean();
    private TentantAccountShardingConfigProvider shardingConfigProvider;

    private ShardingManagerImpl() {
    }

    public void setupXDB(int queryFetchSize) {
        XDBConfig xconfig = XDBConfig.get();
        xconfig.setEnableSharding(true);
        // 启用分库分表日志
        xconfig.setEnableLogShardingSQL(true);
        // 禁止不分库分表SQL日志
        xconfig.setEnableLogNoShardingSQL(false);
        // 禁止原始SQL语句日志
        xconfig.setEnableLogOriginalSQL(false);
        // 禁止SQL统计
        xconfig.setEnableStat(false);
        xconfig.setEnableLogStat(false);
        xconfig.setUseKSQL(true);
        xconfig.setKSqlTransfer(KSqlTransferImpl.instance);
        xconfig.setQueryFetchSize(queryFetchSize);
        // The provider kept in the field is the same object XDB is given, so edits made through
        // this manager are seen by XDB.
        XDBConfig.setupShardingConfig(
                shardingConfigProvider = new TentantAccountShardingConfigProvider());
        XDBConfig.setTableManagerFactory(new TentantAccountTableManagerFactory());
    }

    /**
     * Returns -1 without reading any configuration, and forceReload is not consulted.
     */
    public int loadConfigs(boolean forceReload) {
        return -1;
    }

    public Set<ShardingConfig> getShardingConfigs() {
        return shardingConfigProvider.getConfigs();
    }

    public void addShardingConfigs(ShardingConfig... scGroup) {
        String mainTableName = null;
        // The first MainTableConfig in the group supplies the table name used for the lock and for
        // the removal.
        for (ShardingConfig sc : scGroup) {
            if (sc instanceof MainTableConfig) {
                mainTableName = sc.getTable();
                break;
            }
        }
        if (mainTableName == null) {
            throw new IllegalArgumentException("设置分片配置须包含主表配置：" + Arrays.toString(scGroup));
        }

        // The copy is needed because mainTableName is reassigned in the loop and so cannot be
        // captured by the lambda.
        String table = mainTableName;
        lockTableCall(mainTableName, ()-> {
            // Removing before adding makes the group replace every existing config of that main
            // table instead of merging with it.
            shardingConfigProvider.removeConfigs(table);
            for (ShardingConfig sc : scGroup) {
                shardingConfigProvider.addConfig(sc);
            }
            return null;
        });
    }

    public void removeShardingConfig(String tableName) {
        shardingConfigProvider.removeConfig(tableName);
    }

    public ShardingConfig getShardingConfig(String tableName) {
        return shardingConfigProvider.getConfig(tableName);
    }

    public List<ShardingConfig> getShardingConfigs(String tableName) {
        return shardingConfigProvider.getConfigs(tableName);
    }

    public TableManager getTableManager() {
        return XDBConfig.getTableManager();
    }

    public <T> T lockAccountCall(Callable<T> callable) {
        // The lock name is "/xdbsharding/" plus the tenant#account key, for example
        // "/xdbsharding/t1#a1". Checked exceptions from the callable are rethrown as runtime
        // exceptions.
        DLock dlock = DLock.create("/xdbsharding/"+ shardingConfigProvider.getTentantAccountKey());
        dlock.lock();
        try {
            return callable.call();
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        } finally {
            dlock.close();
        }
    }

    public <T> T lockTableCall(String mainTableName, Callable<T> callable) {
        // The main table name is lowercased into the lock name, for example
        // "/xdbsharding/t1#a1.t_order", so differently cased names share one lock.
        DLock dlock = DLock.create("/xdbsharding/" + shardingConfigProvider.getTentantAccountKey() + "." + mainTableName.toLowerCase());
        dlock.lock();
        try {
            return callable.call();
        } catch (Exception e) {
            throw ExceptionUtil.asRuntimeException(e);
        } finally {
            // Closing in finally releases the lock whether the callable succeeds or throws.
            dlock.close();
        }
    }
}
