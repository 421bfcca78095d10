/*
 * Stores sharding configs in one concurrent map keyed by each config's table name, which
 * ShardingConfig already trims and lower-cases. Lookups and removals by name normalise their
 * argument the same way, so "T_Order " finds t_order. Group queries scan all values and compare
 * each config's main table, which a children config takes from its parent.
 */
package kd.bos.xdb.sharding.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the configs in memory.
 */
public class DefaultShardingConfigProvider implements ShardingConfigProvider {

    private final Map<String, ShardingConfig> configMap = new ConcurrentHashMap<>();

    @Override
    public Set<ShardingConfig> getConfigs() {
        // A new set is returned, so callers can change it without touching the map.
        return new HashSet<>(configMap.values());
    }

    @Override
    public ShardingConfig getConfig(String table) {
        return configMap.get(table.trim().toLowerCase());
    }

    @Override
    public List<ShardingConfig> getConfigs(String tableName) {
        // This is a linear scan over every config; the result holds the main config and each
        // children config whose parent chain ends at this table.
        String mainTable = tableName.trim().toLowerCase();
        List<ShardingConfig> ret = new ArrayList<>();
        for (ShardingConfig sc : configMap.values()) {
            if (sc.getMainTable().equals(mainTable)) {
                ret.add(sc);
            }
        }
        return ret;
    }

    @Override
    public void addConfig(ShardingConfig sc) {
        // A config for a table already present replaces the earlier one.
        configMap.put(sc.getTable(), sc);
    }

    @Override
    public void addConfigs(ShardingConfig... scs) {
        for (ShardingConfig sc : scs) {
            addConfig(sc);
        }
    }

    @Override
    public ShardingConfig removeConfig(String tableName) {
        return configMap.remove(tableName.trim().toLowerCase());
    }

    @Override
    public List<ShardingConfig> removeConfigs(String mainTableName) {
        // Collects the group first, then removes each config by its own key, so the returned list
        // is exactly what was removed (empty when the group has no configs).
        List<ShardingConfig> ret = getConfigs(mainTableName);
        for (ShardingConfig sc : ret) {
            configMap.remove(sc.getTable());
        }
        return ret;
    }

    @Override
    public void clearConfig() {
        configMap.clear();
    }
}
