/*
 * Registers the configured queues with QueueManager at startup and marks each one as belonging to
 * this deployed app or not. init walks every region from UsageConfig, and initRegion walks that
 * region's queues and picks the app id that decides. isDeployAppid then compares that id with the
 * instance's deployed app ids. A failing region is logged and skipped so later regions still load,
 * and a failing queue is logged at info level.
 */
package kd.bos.mq.init;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.config.RegionDef;
import kd.bos.mq.config.UsageConfig;
import kd.bos.mq.support.QueueManager;

public class MQInit {
    private static final Log logger = LogFactory.getLog(MQInit.class);

    public static void init() {
        UsageConfig config = UsageConfig.get();
        // With no config or no regions, no queue is registered and BroadcastService is not loaded
        // either.
        if (config == null || config.getRegions() == null) {
            return;
        }
        for (RegionDef region : config.getRegions()) {
            try {
                initRegion(region);
            } catch (Throwable t) {
                logger.error("init mq for region " + region + " error",t);
            }

        }
        //确保加载BroadcastService类
        try {
            // forName initializes the class, which the class literal alone does not do; a missing
            // class is ignored.
            Class.forName(BroadcastService.class.getName());
        } catch (ClassNotFoundException e) {
        }
    }

    private static void initRegion(RegionDef region) {
        String name = region.getName();
        if (region.getQueues() == null) {
            return;
        }
        String appid = region.getAppid();
        boolean isCurrentApp = true;

        // The region appid only sets the default; a queue's own appid, checked in the loop below,
        // overrides it.
        if (appid != null && isDeployAppid(appid) == false) {
            isCurrentApp = false; //如果queue有appid要优先用queue上的。
        }
        for (QueueDef queue : region.getQueues()) {
            try {
                appid = queue.getAppid();
                if (appid != null) {
                    initQueue(name, queue, isDeployAppid(appid));
                } else {
                    initQueue(name, queue, isCurrentApp);
                }
            } catch (Throwable t) { // Not deploy
                logger.info("Not deploy mq for  queue " + name + "/" + queue.getName() + " ," + t.getMessage());
            }
        }
    }

    private static boolean isDeployAppid(String appid) {
        // Without app splitting, or with no deployed id list, every appid counts as deployed;
        // otherwise it needs a case-insensitive match.
        if (Instance.isAppSplit() == false) {
            return true;
        }
        String[] deployAppIds = Instance.getAppIds();
        if (deployAppIds == null) {
            return true;
        }
        for (String dappid : deployAppIds) {
            if (appid.equalsIgnoreCase(dappid)) {
                return true;
            }
        }
        return false;
    }

    private static void initQueue(String region, QueueDef queueDef, boolean isCurrentApp) {
        QueueManager.add(region, queueDef, isCurrentApp);
    }

}
