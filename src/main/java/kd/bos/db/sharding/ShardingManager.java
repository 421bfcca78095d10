/*
 * Entry point for sharding management, backed by the ShardingManagerImpl singleton. It loads and
 * edits sharding configs, gives access to the table manager, and runs work under an account-wide
 * or a main-table lock.
 */
package kd.bos.db.sharding;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;

/**
 * 分库分表管理器
 */
public interface ShardingManager {

    public static ShardingManager get() {
        return ShardingManagerImpl.instance;
    }

    /**
     * 加载分库配置
     */
    int loadConfigs(boolean forceReload);

    /**
     * 获取分库表配置
     * @return 分库表配置
     */
    Set<ShardingConfig> getShardingConfigs();

    /**
     *
     * @param scGroup 分片配置组，须包含主表配置
     */
    void addShardingConfigs(ShardingConfig... scGroup);

    void removeShardingConfig(String tableName);

    ShardingConfig getShardingConfig(String tableName);

    List<ShardingConfig> getShardingConfigs(String mainTableName);

    /**
     * 获取表管理器，用于获取表信息
     * @return 表管理器
     */
    TableManager getTableManager();

    // 按账套或主表加分布式锁执行
    <T> T lockAccountCall(Callable<T> callable) throws Exception;

    <T> T lockTableCall(String mainTableName, Callable<T> callable) throws Exception;
}
