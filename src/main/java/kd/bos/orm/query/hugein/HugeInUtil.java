/*
 * Finds IN conditions in a query filter that are large enough to rewrite, then rewrites them in
 * one of two ways. The first binds the whole value list as a single table parameter. The second
 * loads the values into a temporary table and replaces the IN with a join. findOptInFilter must
 * run first, because its checks replace each filter's value with a deduplicated array, which the
 * rewrite methods then read. In the temp-table path, the table is created and filled in its own
 * transaction, and its metadata goes into the caller's entity-type cache. The returned release
 * action hands the table to TempTableClearService once the surrounding transaction ends.
 */
package kd.bos.orm.query.hugein;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.xdb.util.Pair;

import org.mariadb.jdbc.MariaDbStatement;

public class HugeInUtil {

    /**
     * Temp table names are this prefix followed by DB.genGlobalLongId().
     */
    public static final String temp_table_prefix = "tmp_in";
    private static final Log log = LogFactory.getLog("DB");

    // DM 下 in 参数个数达到该值时一定优化
    private static final int dm_max_in_count = 2000;
    /**
     * Appended after the column text so the whole value list is bound as one parameter and read
     * through TABLE(?).
     */
    private static final String in_var_table_sql = " IN (SELECT COLUMN_VALUE FROM TABLE(?))";

    /**
     * Column kind for the temp table; createTempTable maps each kind to a per-dialect SQL type.
     */
    private enum FieldType {
        number, varchar, nvarchar2;
    }

    /**
     * 在查询参数里面查找可以优化的参数
     */
    public static List<QFilter> findOptInFilter(QFilter filter, DBRoute dbRoute) {
        // Checks the root filter together with the filter of each nest from getNests(true).
        // parentMap links each nested filter to its nest, so isOptInFilter can walk upward.
        // Candidates get their values deduplicated as a side effect.
        List<QFilter> ret = new ArrayList<>();
        List<QFilter> allFilters = new ArrayList<>();
        allFilters.add(filter);
        Map<QFilter, QFilterNest> parentMap = new HashMap<>();
        List<QFilterNest> nests = filter.getNests(true);
        for (QFilterNest nest : nests) {
            parentMap.put(nest.getFilter(), nest);
            allFilters.add(nest.getFilter());
        }
        for (QFilter f : allFilters) {
            if (isOptInFilter(f, parentMap, dbRoute)) {
                ret.add(f);// 是可以优化的参数
            }
        }
        return ret;
    }

    /**
     * 是否可以使用in优化
     */
    private static boolean isOptInFilter(QFilter filter, Map<QFilter, QFilterNest> parentMap, DBRoute dbRoute) {
        if (filter.isExpressValue()) {
            return false;
        }
        // Compared case-insensitively, and only "in" qualifies, so "not in" and the other
        // operators are rejected.
        if (!"in".equals(filter.getCP().toLowerCase())) {
            return false;
        }
        // 不能被or前后的层级嵌套, 只能是AND操作符
        QFilterNest nest = parentMap.get(filter);
        if (nest != null) {
            List<QFilterNest> brothers = nest.getParent().getNests(false);
            // 不能有or
            int from = brothers.indexOf(nest) + 1;
            int n = brothers.size();
            for (int i = from; i < n; i++) {
                QFilterNest brother = brothers.get(i);
                if (!brother.isAnd()) {
                    return false;
                }
            }
            // 每一级父亲都要and
            QFilterNest cur = nest;
            // Climbs the chain of nests. Each must be AND, and the lookup returns null once the
            // parent is the root filter, which is not itself nested.
            while (true) {
                if (!cur.isAnd()) {
                    return false;
                }
                cur = parentMap.get(cur.getParent());
                if (cur == null) {
                    break;
                }
            }
        }

        // The filter's own direct nests must all be AND as well; one OR child disqualifies it.
        List<QFilterNest> childrens = filter.getNests(false);
        for (QFilterNest children : childrens) {
            if (!children.isAnd()) {
                return false;
            }
        }
        return shouldOPT_without_duplicate(filter, dbRoute);
    }

    /**
     * 将 in 参数里的重复去掉,并判断是否需要优化
     */
    private static boolean shouldOPT_without_duplicate(QFilter filter, DBRoute dbRoute) {
        Object value = filter.getValue();
        if (value != null) {

            Object[] params = QFilterUtil.getWithoutDuplicateInValues(value);
            // The deduplicated array is written back even when the result is false, so the
            // generated SQL uses the shorter list either way.
            filter.__setValue(params);
            int size = params.length;
            // Throws IllegalArgumentException before the threshold is consulted when the
            // deduplicated count exceeds the configured maximum.
            HugeInConfig.limitInSize(size);
            // DM 特殊处理
            if (size >= dm_max_in_count && DB.getDBType(dbRoute) == DBType.DM) {
                return true;
            }
            return size >= HugeInConfig.inThreshold(); // 大于等于阀值才优化
        }
        return false;
    }

    public static void optWithVariableTable(QFilter filter, DBRoute dbRoute, Map<String, IDataEntityType> entityTypeCache) throws Exception {
        Object value = filter.getValue();
        // The copy has its self-defined parameter cleared, so toQParameter inside the builder
        // produces the ordinary IN SQL rather than calling this builder again.
        QFilter oldFilter = filter.copy();
        oldFilter.__setSelfDefinedQParameter(null);
        QParameter qp = new QParameter(filter.getProperty() + in_var_table_sql, value);
        qp.setSQLBuilder((sql, ctx) -> {
            QParameter oldQP = oldFilter.toQParameter(ctx);
            String oldSQL = oldQP.getSql();
            // Takes the text before " in" as the column. If it were "(T.FID IN (?,?))", the prefix
            // "(T.FID" is cut after the last '(' to give "T.FID IN (SELECT COLUMN_VALUE FROM
            // TABLE(?))".
            int pos = oldSQL.toLowerCase().indexOf(" in");
            String property = oldSQL.substring(0, pos);
            int from = property.lastIndexOf('(');
            if (from != -1) {
                property = property.substring(from + 1);
            }
            return property.trim() + in_var_table_sql;
        });
        filter.__setSelfDefinedQParameter(qp);
    }

    /**
     * Returns null when fewer non-null distinct values than the threshold remain, leaving the
     * filter unchanged. Otherwise it returns the release action and a join filter that replaces
     * the masked IN condition.
     */
    public static Pair<AutoRelease, QFilter> optWithTemplateTable(QFilter filter, DBRoute dbRoute,
            Map<String, IDataEntityType> entityTypeCache, boolean isOracleOrDM, String fullObjName, QContext ctx)
            throws Exception {
        Object values = filter.getValue();
        Set<Object> noNullValueSet = new HashSet<>();
        // Accepts an array, a Collection or any other Iterable; a value of another type fails the
        // cast.
        if (values.getClass().isArray()) {
            int size = Array.getLength(values);
            for (int i = 0; i < size; i++) {
                noNullValueSet.add(Array.get(values, i));
            }
        } else if (values instanceof Collection<?>) {
            noNullValueSet.addAll((Collection<?>)values);
        } else {
            for (Object value : (Iterable<?>)values) {
                noNullValueSet.add(value);
            }
        }
        // Nulls are dropped before the threshold is checked again, so nulls alone can push a list
        // back under it.
        noNullValueSet.remove(null);
        if (noNullValueSet.size() < HugeInConfig.inThreshold()) {
            return null;
        }

        // 建临时表并写入
        String table = createTempTable(filter, noNullValueSet, dbRoute, isOracleOrDM, ctx);

        // join filter
        String joinProperty = filter.getProperty();
        // Joins the filtered property to the temp table's id, which createDataEntityType maps to
        // the FID column.
        QFilter joinFilter = QFilter.join(joinProperty, table + ".id");
        filter.maskCurrent();

        // 保存元数据
        DynamicObjectType dt = createDataEntityType(table, dbRoute.getRouteKey());
        // Cached under the table name so the join's table.id reference can be resolved as an
        // entity.
        entityTypeCache.put(table, dt);

        // 释放临时表

        String tableName = table;
        // The lambda only registers the cleanup; the table is not dropped when close() runs.
        return new Pair<>(() -> {
            releaseTable(tableName, dbRoute, isOracleOrDM);
        }, joinFilter);
    }

    private static String createTempTable(QFilter filter, Set<Object> noNullValueSet, DBRoute dbRoute,
            boolean isOracleOrDM, QContext ctx) throws Exception {
        String type;
        FieldType ft;
        // Chosen from one element of an unordered set, so the first value decides the column type
        // for every value.
        if (Number.class.isAssignableFrom(noNullValueSet.iterator().next().getClass())) {
            ft = FieldType.number;
        } else {
            PropertyField pf = filter.__getParsedProperty(ctx);
            // Primary-key and complex (reference) properties get VARCHAR(20); other text
            // properties get the wider 255-character column.
            if (pf.getPeropertyType() == pf.getEntityType().getPrimaryKey()
                    || pf.getPeropertyType() instanceof IComplexProperty) {
                ft = FieldType.varchar;
            } else {
                ft = FieldType.nvarchar2;
            }
        }
        String table = temp_table_prefix + DB.genGlobalLongId();
        String createTableSQL;
        if (isOracleOrDM) {// oracle, DM
            if (ft == FieldType.number) {
                type = "NUMBER(19)";
            } else if (ft == FieldType.varchar) {
                type = "VARCHAR(20)";
            } else {
                type = "NVARCHAR2(255)";
            }
            // ON COMMIT PRESERVE ROWS keeps the inserted rows after the requiresNew transaction
            // below commits.
            createTableSQL = "/*dialect*/CREATE GLOBAL TEMPORARY TABLE " + table + "(FID " + type + ") ON COMMIT PRESERVE ROWS";
        } else { // mysql
            if (ft == FieldType.number) {
                type = "BIGINT(19)";
            } else if (ft == FieldType.varchar) {
                type = "VARCHAR(20)";
            } else {
                type = "VARCHAR(255)";
            }
            createTableSQL = "/*dialect*/CREATE TABLE " + table + "(FID " + type + ")";
        }

        // 事务执行
        try (TXHandle txHandle = TX.requiresNew("huge_in_create_tmp")) {
            try (DelegateConnection con = (DelegateConnection)TX.getConnection(dbRoute.getRouteKey(), false)) {
                // 建表
                try (Statement stmt = con.createStatement()) {
                    executeAlone(createTableSQL, stmt, con, dbRoute);
                }

                if (isOracleOrDM) {
                    // insert
                    String sql = "/*dialect*/INSERT INTO " + table + "(FID) VALUES(?)";
                    logSQL(sql, con, dbRoute);
                    try (PreparedStatement ps = con.prepareStatement(sql)) {
                        // One batched insert row per distinct value, sent in a single executeBatch
                        // call.
                        for (Object v : noNullValueSet) {
                            ps.setObject(1, v);
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                } else {
                    // 使用合成一个文本load data上传
                    String sql = "/*dialect*/LOAD DATA LOCAL INFILE 'sql.csv' IGNORE INTO TABLE " + table + " CHARACTER SET utf8mb4 (FID)";
                    logSQL(sql, con, dbRoute);
                    // Sizes the buffer at an estimated 19 characters per value, about the width of
                    // a 19-digit long.
                    StringBuilder sb = new StringBuilder(noNullValueSet.size() * 19);
                    for (Object value : noNullValueSet) {
                        sb.append(value).append('\n');
                    }
                    // Drops the trailing newline so the load sees no empty last line.
                    sb.setLength(sb.length() - 1);
                    try (PreparedStatement ps = con.prepareStatement(sql)) {
                        MariaDbStatement mps = ps.unwrap(MariaDbStatement.class);
                        // The text is encoded as UTF-8, matching the CHARACTER SET clause of the load.
                        mps.setLocalInfileInputStream(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)));
                        ps.executeUpdate();
                    }
                }
            }
        }
        return table;
    }

    private static void releaseTable(String table, DBRoute dbRoute, boolean isOracleOrDM) {
        // TX.required joins the current transaction or opens one, so that the commit listener has
        // a transaction to attach to.
        try (TXHandle t = TX.required("ensure_with_tx")) { // 确保在事务环境
            TX.addCommitListener(new CommitListener() {

                @Override
                public void onEnded(boolean rollbacked) {
                    TempTableClearService.addToRelease(table, dbRoute);
                }
            });
        }
    }

    /**
     * Logs and records the statement on the connection before executing it.
     */
    static void executeAlone(String sql, Statement stmt, DelegateConnection con, DBRoute dbRoute) throws SQLException {
        logSQL(sql, con, dbRoute);
        stmt.execute(sql);
    }

    private static void logSQL(String sql, DelegateConnection con, DBRoute dbRoute) throws SQLException {
        // Marks the connection as having written and records the SQL, then logs the route key, the
        // connection's route key, the connection id and the statement at info level.
        con.setWrited(sql);
        con.addSql(sql);
        if (log.isInfoEnabled()) {
            StringBuilder msg = new StringBuilder(
                    "----sql@" + dbRoute.getRouteKey() + "->" + con.getRouteKey() + "#con" + con.id() + "----\r\n" + sql);
            msg.append("\r\n");
            log.info(msg.toString());
        }
    }

    /**
     * Describes the temp table as an entity whose name and alias are the table name, with one
     * primary-key property id aliased to the fid column.
     */
    private static DynamicObjectType createDataEntityType(String name, String dbRouteKey) {
        DynamicObjectType dt = new DynamicObjectType();
        dt.setName(name);
        dt.setAlias(name);
        dt.setDBRouteKey(dbRouteKey);
        // id
        DynamicSimpleProperty pid = new DynamicSimpleProperty();
        pid.setAlias("fid");
        pid.setName("id");
        pid.setPrimaryKey(true);
        dt.getProperties().add(pid);
        return dt;
    }
}
