/*
 * Contract for loading the set of sharding configs, with an optional forced reload.
 */
package kd.bos.db.sharding;

import java.util.Set;

import kd.bos.xdb.sharding.config.ShardingConfig;

public interface ShardingConfigLoader {

    Set<ShardingConfig> load(boolean forceReload);
}
