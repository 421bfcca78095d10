package kd.bos.xdb.manager.service;

import java.util.Collections;
import java.util.Set;

import kd.bos.db.sharding.ShardingConfigLoader;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

/**
 * Loads the sharding configs held by the provider registered in XDBConfig; none before one is
 * registered.
 */
public class ShardingConfigLoaderImpl implements ShardingConfigLoader {

    @Override
    public Set<ShardingConfig> load(boolean forceReload) {
        ShardingConfigProvider provider = XDBConfig.getShardingConfigProvider();
        return provider == null ? Collections.emptySet() : provider.getConfigs();
    }
}
