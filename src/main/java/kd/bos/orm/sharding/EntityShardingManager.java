/*
 * Registers sharding configurations for an entity's main table and its child tables, and moves
 * existing rows from the original tables into the sharded tables. addSharding maps property names
 * to column aliases and registers the main-table config; addChildSharding then walks the
 * properties recursively to register extension, multi-language, multi-basedata and entry tables as
 * children. moveDataToShardingTable needs those configs to exist already. It drops the sharded
 * tables, backs up each table into "<table>_bak" with that config disabled, then reads the backup
 * and batch-inserts the rows back into the table. XDBConfig settings and statistics are switched
 * for the bulk move and reset in a finally block.
 */
package kd.bos.orm.sharding;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;
import kd.bos.xdb.stat.Stats;

/**
 * 实体分片管理，涉及实体分片时使用此工具进行原表、分片表更迭
 */
public class EntityShardingManager {

    private static final Log log = LogFactory.getLog(EntityShardingManager.class);
    private static final ShardingManager sm = ShardingManager.get();
    /**
     * Number of rows collected before each batch insert and its own transaction.
     */
    private static final int batch_insert_size = 1024;
    private static final int long_query_timeout_seconds = 3000;
    /**
     * Read once at class load, so resetConfig restores the timeout seen then, not any value set
     * later.
     */
    private static final int default_query_timeout_seconds = XDBConfig.get().getQueryTimeoutSeconds();

    /**
     * Pauses statistics, turns off sharding SQL logging and raises the query timeout to 3000
     * seconds on XDBConfig.get(); resetConfig undoes this.
     */
    private static void setConfigForMovingData() {
        Stats.getAndReset().pause();
        XDBConfig xconfig = XDBConfig.get();
        xconfig.setEnableLogShardingSQL(false);
        xconfig.setQueryTimeoutSeconds(long_query_timeout_seconds);
    }

    /**
     * Sharding SQL logging is set to true whatever its value was before setConfigForMovingData.
     */
    private static void resetConfig() {
        Stats.getAndReset().resume();
        XDBConfig xconfig = XDBConfig.get();
        xconfig.setEnableLogShardingSQL(true);
        xconfig.setQueryTimeoutSeconds(default_query_timeout_seconds);
    }

    //备份原表数据，再把备份数据复制到分片表中
    public static void moveDataToShardingTable(String entityName, boolean reuseBak) {
        IDataEntityType dt = ORMConfiguration.getDataEntityType(entityName, null);
        // Configs are looked up by the main table alias, so addSharding must have run for this
        // entity first.
        List<ShardingConfig> shardingConfigs = sm.getShardingConfigs(dt.getAlias());
        if (shardingConfigs.isEmpty()) {
            throw new IllegalStateException("实体" + entityName + "尚未配置分片信息。");
        }
        setConfigForMovingData();
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        try {
            // All configured tables are dropped up front, before any config is disabled or any
            // backup is made.
            dropShardingTable(shardingConfigs, route);
            for (ShardingConfig shardingConfig : shardingConfigs) {
                log.info("屏蔽表分片" + shardingConfig);
                // Sharding stays disabled only for the backup and the cache clearing; the inner
                // finally re-enables it before the copy back into the table, even when the backup
                // fails.
                shardingConfig.setEnabled(false);
                String table = shardingConfig.getTable();
                String bak = table + "_bak";
                try {
                // With reuseBak true and the backup table present, the copy is skipped and the
                // earlier backup is reused; otherwise the backup is rebuilt from scratch in its
                // own new transaction, using MySQL-style "create table ... like" syntax.
                if (!reuseBak || !DB.exitsTable(route, bak)) {
                    try (TXHandle h = TX.requiresNew("moveDataToShardingTable.createTable")) {
                        log.info("创建备份表->" + bak);
                        String sql = "/*dialect*/drop table if exists " + bak;
                        DB.execute(route, sql);
                        sql = "/*dialect*/create table " + bak + " like " + table;
                        DB.execute(route, sql);
                        log.info("备份数据->" + bak);
                        sql = "/*dialect*/insert into " + bak + " select * from " + table;
                        DB.execute(route, sql);
                    }
                }
                log.info("清除分片表缓存" + table);
                try {
                    // Runs the cache clear inside a DB context for the route; checked exceptions
                    // from the callable are rethrown as runtime exceptions.
                    DB.callWithDBContext(route, false, () -> {
                        sm.getTableManager().clearCahce(table);
                        return null;
                    });
                } catch (Exception e) {
                    throw ExceptionUtil.asRuntimeException(e);
                }
                } finally {
                    log.info("恢复表分片" + shardingConfig);
                    shardingConfig.setEnabled(true);
                }
                log.info("从备份表读取数据，插入分片表->" + table);
                String sql = "/*dialect*/select * from " + bak;
                int rows = DB.query(route, sql, null, rs -> {
                    ResultSetMetaData md = rs.getMetaData();
                    int cols = md.getColumnCount();
                    // Builds the insert from the result set's column metadata, e.g. columns a, b,
                    // c give "insert into T(a,b,c) values (?,?,?)".
                    StringBuilder sb = new StringBuilder("insert into " + table + "(");
                    for (int i = 0; i < cols; i++) {
                        if (i > 0)
                            sb.append(",");
                        sb.append(md.getColumnName(i + 1));
                    }
                    sb.append(") values (");
                    for (int i = 0; i < cols; i++) {
                        if (i > 0)
                            sb.append(",");
                        sb.append("?");
                    }
                    sb.append(")");
                    String insertSQL = sb.toString();
                    List<Object[]> paramsList = new ArrayList<>(batch_insert_size);
                    int n = 0;
                    // n counts every row read and each full batch is flushed as it fills, e.g.
                    // 2500 rows give batches of 1024, 1024 and 452, logged with running totals
                    // 1024, 2048 and 2500.
                    while (rs.next()) {
                        Object[] params = new Object[cols];
                        for (int i = 0; i < cols; i++) {
                            params[i] = rs.getObject(i + 1);
                        }
                        n++;
                        paramsList.add(params);
                        if (paramsList.size() == batch_insert_size)
                            batchInsertData(route, insertSQL, paramsList, n);
                    }
                    if (!paramsList.isEmpty())
                        batchInsertData(route, insertSQL, paramsList, n);
                    // The row count is returned by the query callback and only logged.
                    return n;
                });
                log.info("共插入" + rows + "行数据。");
            }
        } finally {
            resetConfig();
        }
    }

    /**
     * Each batch commits in its own new transaction, so rows from earlier batches stay inserted if
     * a later batch fails. The list is cleared only after the insert succeeds, so the caller can
     * keep filling the same list.
     */
    private static void batchInsertData(DBRoute route, String insertSQL, List<Object[]> paramsList, int n) {
        log.info("批量插入" + paramsList.size() + "行数据-->" + n + "。");
        try (TXHandle h = TX.requiresNew("moveDataToShardingTable.batchInsertData")) {
            DB.executeBatch(route, insertSQL, paramsList);
        }
        paramsList.clear();
    }

    public static void moveDataToOriginalTable(String entityName) {
        dropOriginalTable(entityName);
    }

    private static void dropOriginalTable(String entityName) {
        log.info("TODO 删除原始表");
    }

    //删除所有分片表
    private static void dropShardingTable(List<ShardingConfig> shardingConfigs, DBRoute route) {
        log.info("删除分片表(" + shardingConfigs.size() + ")");
        for (ShardingConfig shardingConfig : shardingConfigs) {
            String sql = "drop table " + shardingConfig.getTable();
            DB.execute(route, sql);
        }
    }

    //给实体添加分片配置
    public static List<ShardingConfig> addSharding(String entityName, String[] shardingProperties, ShardingStrategy shardingStragy) {
        if (shardingProperties == null || shardingProperties.length == 0) {
            throw new IllegalArgumentException(entityName + "分片属性不能为空。");
        }
        List<ShardingConfig> ret = new ArrayList<>();
        IDataEntityType dt = ORMConfiguration.getDataEntityType(entityName, null);
        String[] shardingFields = new String[shardingProperties.length];
        int i = 0;
        for (String p : shardingProperties) {
            IDataEntityProperty dp = dt.getProperties().get(p);
            if (dp == null)
                throw new IllegalArgumentException(entityName + "不存在属性" + p + "。");
            String s = dp.getAlias();
            if (s == null || s.length() == 0)
                throw new IllegalArgumentException(entityName + "属性" + p + "对应的字段为空。");
            shardingFields[i++] = s;
        }
        String mainTable = dt.getAlias();
        ShardingConfig mainConfig = ShardingConfig.table(mainTable, shardingFields, shardingStragy);
        sm.addShardingConfigs(mainConfig);//添加主表分片配置
        ret.add(mainConfig);
        addChildSharding(dt, mainConfig, ret);
        return ret;
    }

    /**
     * For each property that is not db-ignored: a table group adds one extension table
     * "<alias>_<group in lower case>" per distinct group at this level, e.g. groups "A" and "a"
     * both give t_a_a; a collection property adds a multi-language "<alias>_L" table, a
     * multi-basedata table or an entry table. Every child links to its parent through the primary
     * key alias, used for both key columns.
     */
    private static void addChildSharding(IDataEntityType dt, ShardingConfig parentConfig, List<ShardingConfig> ret) {
        DataEntityPropertyCollection ps = dt.getProperties();
        Set<String> tableGroupSet = new HashSet<>();
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty dp = ps.get(i);
            if (dp.isDbIgnore())
                continue;
            // The primary key alias is taken from the type being walked, so entry tables found in
            // a recursive call use the entry's own key.
            String pk = dt.getPrimaryKey().getAlias();
            String tableGroup = dp.getTableGroup();
            if (tableGroup != null && tableGroup.length() > 0) {
                tableGroup = tableGroup.toLowerCase();
                if (!tableGroupSet.contains(tableGroup)) {
                    tableGroupSet.add(tableGroup);
                    ShardingConfig extConfig = ShardingConfig.childrenTable(dt.getAlias() + "_" + tableGroup, pk, pk, parentConfig);
                    sm.addShardingConfigs(new ShardingConfig[]{extConfig});//添加扩展表分片配置
                    ret.add(extConfig);
                }
            }

            if (dp instanceof ICollectionProperty) {
                if (ORMConfiguration.isMultiLangPropertyType(dp)) {
                    ShardingConfig langConfig = ShardingConfig.childrenTable(dt.getAlias() + "_L", pk, pk, parentConfig);
                    sm.addShardingConfigs(new ShardingConfig[]{langConfig});//添加多语言表分片配置
                    ret.add(langConfig);
                } else if (ORMConfiguration.isMulBasedataProp(dp)) {
                    IDataEntityType mdt = ORMConfiguration.getMulBasedataProp(dp);
                    ShardingConfig mpConfig = ShardingConfig.childrenTable(mdt.getAlias(), pk, pk, parentConfig);
                    sm.addShardingConfigs(new ShardingConfig[]{mpConfig});//添加多基础资料表分片配置
                    ret.add(mpConfig);
                } else {
                    ICollectionProperty cp = (ICollectionProperty) dp;
                    IDataEntityType entryDT = cp.getItemType();
                    ShardingConfig entryConfig = ShardingConfig.childrenTable(entryDT.getAlias(), pk, pk, parentConfig);
                    sm.addShardingConfigs(new ShardingConfig[]{entryConfig});//添加分录表分片配置
                    ret.add(entryConfig);
                    // Recurses with the entry type and its config, so sub-entries become children
                    // of the entry config rather than of the main table.
                    addChildSharding(entryDT, entryConfig, ret);
                }
            }
        }
    }

    //移除实体分片配置
    public static void removeSharding(String entityName) {
        DynamicObjectType dt = ORMConfiguration.getDataEntityType(entityName, null);
        // Removes only the config keyed by the entity's main table alias.
        sm.removeShardingConfig(dt.getAlias());
    }

    //清除所有分片配置
    public static void clearSharding() {
        // Loops over a copy so that removing configs does not change the collection being
        // iterated.
        for (ShardingConfig sc : new ArrayList<>(sm.getShardingConfigs())) {
            sm.removeShardingConfig(sc.getTable());
        }
    }
}
