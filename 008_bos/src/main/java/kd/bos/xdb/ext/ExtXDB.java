package kd.bos.xdb.ext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.stat.Stats;

/**
 * Runs statements for the xdb DB implementation on the connection of an ExtContext. Statements
 * stay open until ExtContext.closeStatements, so a returned result set can still be read.
 */
public class ExtXDB {

    private static final ThreadLocal<QueryTimeout> thTimeout = new ThreadLocal<>();

    public static ResultSet query(ExtContext ctx, String sql, Object... params) throws SQLException {
        Statement stmt = prepare(ctx, sql, params != null && params.length > 0, params);
        if (stmt instanceof PreparedStatement) {
            return ((PreparedStatement) stmt).executeQuery();
        }
        return stmt.executeQuery(sql);
    }

    public static int update(ExtContext ctx, String sql, Object... params) throws SQLException {
        Statement stmt = prepare(ctx, sql, params != null && params.length > 0, params);
        if (stmt instanceof PreparedStatement) {
            return ((PreparedStatement) stmt).executeUpdate();
        }
        return stmt.executeUpdate(sql);
    }

    public static int[] executeBatch(ExtContext ctx, String[] sqls) throws SQLException {
        Statement stmt = prepare(ctx, null, false);
        for (String sql : sqls) {
            stmt.addBatch(sql);
        }
        return stmt.executeBatch();
    }

    public static int[] executeBatch(ExtContext ctx, String sql, List<Object[]> paramsList) throws SQLException {
        PreparedStatement ps = (PreparedStatement) prepare(ctx, sql, true);
        for (Object[] params : paramsList) {
            setParameters(ps, params);
            ps.addBatch();
        }
        return ps.executeBatch();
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
     * The statements to run for sql: translated to the dialect of the context's database when KSQL
     * is in use.
     */
    public static List<SQLInfo> extractSQLs(ExtContext ctx, String sql, Object[] params) {
        List<SQLInfo> ret = new ArrayList<>(1);
        XDBConfig config = XDBConfig.get();
        if (config.isUseKSQL() && config.getKSqlTransfer() != null) {
            sql = "/*dialect*/" + config.getKSqlTransfer().trans(sql, ctx.getConnection().getDBType());
        }
        ret.add(new SQLInfo(sql, params));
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
            setParameters((PreparedStatement) stmt, params);
        } else {
            stmt = ctx.getConnection().createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        }
        ctx.addStatement(stmt);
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
