/*
 * Scopes sharding configs by tenant and account. Each call reads the current request's key and
 * delegates to a DefaultShardingConfigProvider, which is created the first time that key is seen.
 * The same provider object therefore serves different accounts depending on the calling thread's
 * context, and configs stay separate per key. Entries are never removed, so each key's configs
 * last as long as this object.
 */
package kd.bos.db.sharding;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

public class TentantAccountShardingConfigProvider extends TentantAccountAble implements ShardingConfigProvider {

    private Map<String, ShardingConfigProvider> thMap = new ConcurrentHashMap<>();

    private ShardingConfigProvider get() {
        // computeIfAbsent creates at most one default provider per key, even under concurrent
        // calls.
        return thMap.computeIfAbsent(getTentantAccountKey(), key -> {
            return new DefaultShardingConfigProvider();
        });
    }

    @Override
    public Set<ShardingConfig> getConfigs() {
        return get().getConfigs();
    }

    @Override
    public ShardingConfig getConfig(String table) {
        return get().getConfig(table);
    }

    @Override
    public List<ShardingConfig> getConfigs(String tableName) {
        return get().getConfigs(tableName);
    }

    @Override
    public void addConfig(ShardingConfig sc) {
        get().addConfig(sc);
    }

    @Override
    public void addConfigs(ShardingConfig... scs) {
        get().addConfigs(scs);
    }

    @Override
    public ShardingConfig removeConfig(String tableName) {
        return get().removeConfig(tableName);
    }

    @Override
    public List<ShardingConfig> removeConfigs(String mainTableName) {
        return get().removeConfigs(mainTableName);
    }

    @Override
    public void clearConfig() {
        get().clearConfig();
    }
}
