/*
 * Reads an entity's sharding status and config item, plus the version number from the last status
 * sync; get() returns the static instance held by ZKEntityShardingService.
 */
package kd.bos.orm.sharding;

import kd.bos.orm.sharding.zk.ZKEntityShardingService;

/**
 * 实体分片配置管理
 */
public interface EntityShardingService {

    static EntityShardingService get() {
        return ZKEntityShardingService.instance;
    }

    EntityShardingStatusEnum getShardingStatus(String entityName);

    EntityShardingConfigItem getShardingConfigItem(String entityName);

    //同步状态时的版本号
    int getSynchronizedVersion();
}
