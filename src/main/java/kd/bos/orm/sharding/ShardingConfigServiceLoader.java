/*
 * Its static initializer calls EntityShardingService.get() when the class is initialized, which
 * loads the service instance early, then logs that instance.
 */
package kd.bos.orm.sharding;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 此类用于提前触发EntityShardingService.get()的执行。
 */
public class ShardingConfigServiceLoader {
    private static Log logger = LogFactory.getLog(ShardingConfigServiceLoader.class);

    static {
        EntityShardingService entityShardingService = EntityShardingService.get();
        logger.info("PreLoad sharding config by EntityShardingService: " + entityShardingService);

    }

}
