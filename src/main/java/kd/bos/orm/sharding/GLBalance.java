/*
 * Applies fetch, parallel and logging settings whenever the gl_balance entity passes through
 * injectAtORM2, and runs a one-time install step guarded by static flags. Because inited starts
 * true, the first call takes the installSharding branch, and initShardingData, which moves data
 * with reuseBak set to true, is skipped.
 */
package kd.bos.orm.sharding;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.XDBConfig;

/**
 * 余额表分库分表
 */
public class GLBalance {

    private static boolean enable = true;
    private static boolean installed = false;
    private static boolean inited = true;
    private static final String balance_entity = "gl_balance";

    public static void installSharding() {
    }

    public static void uninstallSharding() {
    }

    public static void initShardingData() {
        installSharding();
        try (TXHandle th = TX.requiresNew("initShardingData")) {
            EntityShardingManager.moveDataToShardingTable(balance_entity, true);
        }
    }

    public static void injectAtORM2(String entityName) {
        // A null entityName throws NullPointerException, since equals is called on it.
        if (entityName.equals(balance_entity) && enable) {
            // Reading the instance forces ZKEntityShardingService to initialize; the return value
            // is not used.
            EntityShardingService.get();
            DB.setSqlOut(true);
            XDBConfig.get().setFetchSize(1000);
            XDBConfig.get().setParallelSize(16);
            XDBConfig.get().setEnableLogShardingSQL(true);
            XDBConfig.get().setEnableLogNoShardingSQL(true);
            XDBConfig.get().setEnableParallelExecute(true);
            // After the first qualifying call sets installed, later calls only reapply the
            // settings above.
            if (!installed) {//安装余额分片
                if (!inited) {
                    initShardingData();
                    inited = true;
                } else {
                    installSharding();
                }
                installed = true;
            }
        }
    }
}
