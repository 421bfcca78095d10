package kd.bos.xdb.sharding.config;

import java.util.List;
import java.util.Set;

/**
 * Holds the sharding configs of the tables, keyed by lower-case table name.
 */
public interface ShardingConfigProvider {

    Set<ShardingConfig> getConfigs();

    ShardingConfig getConfig(String table);

    /**
     * The configs of the group whose main table is tableName: the main config and its children.
     */
    List<ShardingConfig> getConfigs(String tableName);

    void addConfig(ShardingConfig sc);

    void addConfigs(ShardingConfig... scs);

    ShardingConfig removeConfig(String tableName);

    List<ShardingConfig> removeConfigs(String mainTableName);

    void clearConfig();
}
