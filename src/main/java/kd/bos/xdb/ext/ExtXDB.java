package kd.bos.xdb.ext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.merge.UnionResultSet;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.SQLRouter;
import kd.bos.xdb.stat.Stats;

/**
 * Runs statements for the xdb DB implementation on the connection of an ExtContext. Statements
 * stay open until ExtContext.closeStatements, so a returned result set can still be read.
 */
public class ExtXDB {

    private static final ThreadLocal<QueryTimeout> thTimeout = new ThreadLocal<>();

    /**
     * A statement on a sharded table runs on the tables SQLRouter routes it to, and the rows of
     * them all come back one table after the other.
     */
    public static ResultSet query(ExtContext ctx, String sql, Object... params) throws SQLException {
        List<ResultSet> rss = new ArrayList<>(1);
        for (SQLInfo si : SQLRouter.route(ctx, sql, params)) {
            Statement stmt = prepare(ctx, si.getSql(), params != null && params.length > 0, params);
            rss.add(stmt instanceof PreparedStatement ? ((PreparedStatement) stmt).executeQuery() : stmt.executeQuery(si.getSql()));
        }
        return rss.size() == 1 ? rss.get(0) : new UnionResultSet(rss);
    }

    public static int update(ExtContext ctx, String sql, Object... params) throws SQLException {
        int rows = 0;
        for (SQLInfo si : SQLRouter.route(ctx, sql, params)) {
            Statement stmt = prepare(ctx, si.getSql(), params != null && params.length > 0, params);
            rows += stmt instanceof PreparedStatement ? ((PreparedStatement) stmt).executeUpdate() : stmt.executeUpdate(si.getSql());
        }
        return rows;
    }

    /**
     * The count of a statement run on several tables is their sum.
     */
    public static int[] executeBatch(ExtContext ctx, String[] sqls) throws SQLException {
        Statement stmt = prepare(ctx, null, false);
        List<Integer> from = new ArrayList<>();
        for (int i = 0; i < sqls.length; i++) {
            for (SQLInfo si : SQLRouter.route(ctx, sqls[i], null)) {
                stmt.addBatch(si.getSql());
                from.add(i);
            }
        }
        int[] counts = stmt.executeBatch();
        int[] ret = new int[sqls.length];
        for (int j = 0; j < counts.length; j++) {
            ret[from.get(j)] += counts[j];
        }
        return ret;
    }

    /**
     * Rows routed to the same table run as one batch.
     */
    public static int[] executeBatch(ExtContext ctx, String sql, List<Object[]> paramsList) throws SQLException {
        Map<String, List<Integer>> batches = new LinkedHashMap<>();
        for (int i = 0; i < paramsList.size(); i++) {
            for (SQLInfo si : SQLRouter.route(ctx, sql, paramsList.get(i))) {
                batches.computeIfAbsent(si.getSql(), k -> new ArrayList<>()).add(i);
            }
        }
        int[] ret = new int[paramsList.size()];
        for (Map.Entry<String, List<Integer>> batch : batches.entrySet()) {
            PreparedStatement ps = (PreparedStatement) prepare(ctx, batch.getKey(), true);
            for (int i : batch.getValue()) {
                setParameters(ps, paramsList.get(i));
                ps.addBatch();
            }
            int[] counts = ps.executeBatch();
            for (int j = 0; j < counts.length; j++) {
                ret[batch.getValue().get(j)] += counts[j];
            }
        }
        return ret;
    }

    /**
     * Runs the callable with ctx as the current xdb context of the thread.
     */
    public static <T> T call(ExtContext ctx, Callable<T> callable) throws Exception {
        ExtContext old = ExtContext.setCurrent(ctx);
        try {
            return callable.call();
        } finally {
            ExtContext.setCurrent(old);
        }
    }

    /**
     * The statements to run for sql, one per table it is routed to: translated to the dialect of
     * the context's database when KSQL is in use.
     */
    public static List<SQLInfo> extractSQLs(ExtContext ctx, String sql, Object[] params) throws SQLException {
        List<SQLInfo> ret = new ArrayList<>(1);
        XDBConfig config = XDBConfig.get();
        for (SQLInfo si : SQLRouter.route(ctx, sql, params)) {
            String s = si.getSql();
            if (config.isUseKSQL() && config.getKSqlTransfer() != null) {
                s = "/*dialect*/" + config.getKSqlTransfer().trans(s, ctx.getConnection().getDBType());
            }
            ret.add(new SQLInfo(s, params));
        }
        return ret;
    }

    /**
     * Nested timeouts: closing one restores the one it replaced.
     */
    public static QueryTimeout timeout(int seconds) {
        QueryTimeout parent = thTimeout.get();
        QueryTimeout to = new QueryTimeout() {
            @Override
            public int getSeconds() {
                return seconds;
            }

            @Override
            public void close() {
                if (parent == null) {
                    thTimeout.remove();
                } else {
                    thTimeout.set(parent);
                }
            }
        };
        thTimeout.set(to);
        return to;
    }

    private static Statement prepare(ExtContext ctx, String sql, boolean prepared, Object... params) throws SQLException {
        XDBConfig config = XDBConfig.get();
        if (config.isEnableStat()) {
            Stats.get().countSQL();
        }
        Statement stmt;
        if (prepared) {
            stmt = ctx.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ctx.addStatement(stmt);
            setParameters((PreparedStatement) stmt, params);
        } else {
            stmt = ctx.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ctx.addStatement(stmt);
        }
        QueryTimeout to = thTimeout.get();
        stmt.setQueryTimeout(to == null ? config.getQueryTimeoutSeconds() : to.getSeconds());
        stmt.setFetchSize(config.getQueryFetchSize());
        return stmt;
    }

    private static void setParameters(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ParameterSetter.set(ps, params[i], i + 1);
        }
    }
}
