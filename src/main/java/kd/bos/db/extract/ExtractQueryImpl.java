/*
 * Holds a route, dialect SQL and parameters, and on query() runs them through DBImpl's
 * extracted-query path inside a "DB"/"ext_query" trace span and a "db_cost" audit. Route, SQL and,
 * when enabled, parameter tags are added to the span before the call, and the span is passed on to
 * DBImpl. Both the audit and the span close as soon as query returns, before the caller reads the
 * ResultSet.
 */
package kd.bos.db.extract;

import java.sql.ResultSet;
import java.util.Arrays;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.db.DBImpl;
import kd.bos.db.DBRoute;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class ExtractQueryImpl implements ExtractQuery {

    private static final long serialVersionUID = -3883720014171644705L;

    private DBRoute dbRoute;
    private String dialectSQL;
    private Object[] params;

    public ExtractQueryImpl(DBRoute dbRoute, String dialectSQL, Object[] params) {
        this.dbRoute = dbRoute;
        this.dialectSQL = dialectSQL;
        this.params = params;
    }

    @Override
    public ResultSet query() {
        // The span is opened outside the audit, so the audit closes first and the span last.
        try (TraceSpan ts = Tracer.create("DB", "ext_query")) {
            try (Auditable audit = Audit.audit("db_cost", new Object[] {"ext_query", dialectSQL})) {
                ts.addTag("route", DBRoute.getRouteKey(dbRoute));
                ts.addTag("dialectSQL", dialectSQL);
                traceParameter(ts, params);
                return DBImpl.getInstance().queryExtracted(dbRoute, dialectSQL, params, ts);
            }
        }
    }

    /**
     * Adds a "parameter" tag only when tracing, the DB type and its parameter tag are all enabled.
     * For example, {1, "a"} gives "[1, a]", which becomes "1, a". An empty array gives "[]", whose
     * length is 2, so no tag is added.
     */
    private static void traceParameter(TraceSpan ts, final Object... params) {
        if (!Tracer.isTracing() || !TraceConfig.isTypeEnable("DB") || !TraceConfig.isTagEnable("DB", "parameter")) {
            return;
        }
        String s = Arrays.deepToString(params);
        if (s.length() > 2) {
            s = s.substring(1, s.length() - 1);
            ts.addTag("parameter", s);
        }
    }
}
