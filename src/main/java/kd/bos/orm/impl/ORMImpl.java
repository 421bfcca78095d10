/*
 * Implements the ORM facade by delegating every read, write, count and id request to an
 * ORMImplBase produced by ORMImplFactory. Most data operations share one wrapper: ORMCostStat
 * trace timing opens first, a Tracer span tagged with the entity name follows, and SQL timing runs
 * only around the delegated call, so each pair closes in finally blocks even when the call throws.
 * Entity types come from a thread-local map that every instance built on the same thread shares
 * through its ORMEntityTypeCacheMap. The many query overloads fill in default arguments and funnel
 * into full-signature methods. Conversion helpers page Row iterators into plain
 * DynamicObjectCollections.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.metric.MetricClient;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ThreadLocals;

public final class ORMImpl implements ORM {
    public static final String ORM_SQL_PREFIX = "/*ORM*/ ";
    public static final String QUERY_INNER_PK_PREFIX = "INNER_";

    public static final String algo_name = "ORM";
    /**
     * Type name given to the plain collections built by the toPlainDynamicObjectCollection
     * overloads, as opposed to collections typed by a real entity.
     */
    public static final String plain_object_name = "PlainObject";

    /**
     * Used both as the span type for Tracer.create and as the key TraceConfig checks before
     * traceOQL builds any OQL text.
     */
    public static final String tracer_type = "ORM";
    private static final String tracer_algokey = "algo";
    private static final String tracer_entityName = "entity";
    /**
     * Tag key for readable query text; the typed query methods fill it through traceOQL, and the
     * OQL-string methods tag the raw OQL directly.
     */
    private static final String tracer_oql = "oql";

    /**
     * Two timers back queryDataSet: this one covers every call, while metricClientForQueryDataSet
     * yields a separate timer per algoKey.
     */
    private static final Timer timerForQueryDataSet =
            MetricSystem.timer("kd.metrics.orm.queryDataSet");
    private static final MetricClient metricClientForQueryDataSet =
            new MetricClient("kd.metrics.orm.queryDataSet");

    /**
     * One map per thread with initial capacity 20; each ORMImpl constructed on a thread wraps the
     * same map, so types cached by one instance are visible to the others on that thread.
     */
    private static final ThreadLocal<Map<String, IDataEntityType>> tlEntityTypeCache =
            ThreadLocals.create(() -> new HashMap<>(20));

    /**
     * Clears only the calling thread's map, which affects every ORMImpl created on this thread,
     * not just one instance.
     */
    public static void clearEntityTypeCache() {
        tlEntityTypeCache.get().clear();
    }

    private final ORMHint ormHint;
    private final ORMEntityTypeCacheMap entityTypeCache;
    private final ORMImplBase impl;
    /**
     * Obtained once at construction; each operation calls beginTrace/endTrace and beginSql/endSql
     * on it in matched pairs.
     */
    private ORMCostStat stat;

    /**
     * The hint and cache are created before the factory call because both are passed into it, so
     * the ORMHint returned by hint() is the same object the delegate receives.
     */
    public ORMImpl() {
        this.ormHint = new ORMHint();
        this.entityTypeCache = new ORMEntityTypeCacheMap(tlEntityTypeCache.get());
        this.stat = ORMCostStat.get();
        this.impl = ORMImplFactory.createORMImpl(this.entityTypeCache, this.ormHint);
    }

    public void debug_clearEntityTypeCache() {
        entityTypeCache.clear();
    }

    public int debug_getEntityTypeCacheSize() {
        return entityTypeCache.size();
    }

    @Override
    public ORMHint hint() {
        return this.ormHint;
    }

    /**
     * Wraps the object in a one-element array and returns the first entry of the id list the batch
     * insert produces.
     */
    @Override
    public Object insert(DynamicObject obj) {
        return insert(new DynamicObject[] {obj}).get(0);
    }

    @Override
    public List<Object> insert(DynamicObject[] objs) {
        return insert(Arrays.asList(objs));
    }

    /**
     * The entity name tag comes from the first object only; a null or empty list skips the tag but
     * is still passed to impl.insert.
     */
    @Override
    public List<Object> insert(List<DynamicObject> objs) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "insert")) {
            if (objs != null && objs.size() > 0) {
                ts.addTag(tracer_entityName, objs.get(0).getDataEntityType().getName());
            }
            // SQL timing is nested inside the span so it measures only the delegated call, and its
            // finally runs before the span closes and before endTrace.
            this.stat.beginSql();
            try {
                return impl.insert(objs);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public boolean update(DynamicObject obj) {
        // True when the batch update reports at least one affected row.
        return update(new DynamicObject[] {obj}) > 0;
    }

    @Override
    public int update(DynamicObject[] objs) {
        return update(Arrays.asList(objs));
    }

    @Override
    public int update(List<DynamicObject> objs) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "update")) {
            if (objs != null && objs.size() > 0) {
                ts.addTag(tracer_entityName, objs.get(0).getDataEntityType().getName());
            }
            this.stat.beginSql();
            try {
                return impl.update(objs);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public boolean delete(DynamicObject obj) {
        // A null object returns false at once, without tracing or touching the cost statistics.
        if (obj != null) {
            return delete(Arrays.asList(obj)) > 0;
        }
        return false;
    }

    @Override
    public int delete(DynamicObject[] objs) {
        return delete(Arrays.asList(objs));
    }

    @Override
    public int delete(List<DynamicObject> objs) {
        // An empty list returns 0 before any trace or span starts; otherwise primary keys are
        // collected in list order.
        int n = objs.size();
        if (n > 0) {
            List<Object> ids = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                ids.add(objs.get(i).getPkValue());
            }
            this.stat.beginTrace();
            try (TraceSpan ts = Tracer.create(tracer_type, "delete")) {
                ts.addTag(tracer_entityName, objs.get(0).getDataEntityType().getName());
                this.stat.beginSql();
                try {
                    // All ids are deleted under the entity name of the first object, so the list
                    // is treated as one entity type.
                    return impl.delete(objs.get(0).getDataEntityType().getName(), ids);
                } finally {
                    this.stat.endSql();
                }
            } finally {
                this.stat.endTrace();
            }
        }
        return 0;
    }

    @Override
    public boolean delete(String entityName, Object id) {
        // Wraps the single id and reports success when at least one row was deleted.
        return delete(entityName, new Object[] {id}) > 0;
    }

    @Override
    public int delete(String entityName, Object[] ids) {
        return delete(entityName, Arrays.asList(ids));
    }

    @Override
    public int delete(String entityName, List<Object> ids) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "delete")) {
            ts.addTag(tracer_entityName, entityName);
            this.stat.beginSql();
            try {
                return impl.delete(entityName, ids);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public int delete(String entityName, QFilter[] filters) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "delete")) {
            ts.addTag(tracer_entityName, entityName);
            this.stat.beginSql();
            try {
                // Filter-based deletion is routed to impl.deleteFetched, not to the id-based
                // delete.
                return impl.deleteFetched(entityName, filters);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public boolean exists(String entityName, Object id) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "exists")) {
            ts.addTag(tracer_entityName, entityName);
            this.stat.beginSql();
            try {
                return impl.exists(entityName, id);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public boolean exists(String entityName, QFilter[] filters) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "exists")) {
            ts.addTag(tracer_entityName, entityName);
            this.stat.beginSql();
            try {
                return impl.exists(entityName, filters);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public DynamicObject getById(String entityName, Object id) {
        // Reuses the batch lookup with a one-element id list and returns null when no row matches.
        DynamicObjectCollection c = getByIds(entityName, Arrays.asList(id));
        if (c.size() > 0) {
            return c.get(0);
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getByIds(String entityName, List<Object> ids) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "getByIds")) {
            ts.addTag(tracer_entityName, entityName);
            this.stat.beginSql();
            try {
                return impl.getByIds(entityName, ids);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
        // Defaults to no ordering; the next overload then defaults top to -1, which traceOQL
        // renders without a TOP clause.
        return getByFilter(entityName, filters, null);
    }

    @Override
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys) {
        return getByFilter(entityName, filters, orderBys, -1);
    }

    @Override
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "getByFilter")) {
            ts.addTag(tracer_entityName, entityName);
            // An empty field list is traced, so the text reads like "SELECT TOP 10 FROM entity
            // WHERE ...".
            this.traceOQL(ts, entityName, "", filters, orderBys, top);
            this.stat.beginSql();
            try {
                return impl.getByFilter(entityName, filters, orderBys, top);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        // With no field list given, SelectFieldBuilder derives one from the cached entity type
        // before the three-argument overload runs.
        return queryOne(entityName, new SelectFieldBuilder(entityName, entityTypeCache).buildSelectFields(true), filters);
    }

    @Override
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        // Asks for at most one row via top 1 and returns null when the result is empty.
        List<DynamicObject> list = query(entityName, selectFields, filters, null, 1);
        return list.size() > 0 ? list.get(0) : null;
    }

    @Override
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        // Same default field list as queryOne, derived from the entity type held in this
        // instance's cache.
        return query(entityName, new SelectFieldBuilder(entityName, entityTypeCache).buildSelectFields(true), filters);
    }

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * Times each full-signature query call; the context starts before the span and stops in the
     * outer finally.
     */
    private static Timer timerForQuery = MetricSystem.timer("kd.metrics.orm.query");

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
                                         int top) {
        this.stat.beginTrace();
        Timer.Context ctx = timerForQuery.time();
        try (TraceSpan ts = Tracer.create(tracer_type, "query")) {
            ts.addTag(tracer_entityName, entityName);
            this.traceOQL(ts, entityName, selectFields, filters, orderBys, top);
            this.stat.beginSql();
            try {
                return impl.query(entityName, selectFields, filters, orderBys, top);
            } finally {
                this.stat.endSql();
            }
        } finally {
            ctx.stop();
            this.stat.endTrace();
        }
    }

    /**
     * Builds a readable SELECT text only when tracing is active and both the ORM type and the oql
     * tag are enabled, so untraced calls pay no string cost. Example: top 5, fields "id,name",
     * filters [f1, null] and order "id" give "SELECT TOP 5 id,name FROM e WHERE f1 AND  NULL
     * ORDER BY id".
     */
    private void traceOQL(TraceSpan ts, String entityName, String selectFields, QFilter[] filters, String orderBys,
                          int top) {
        if (Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type) &&
                TraceConfig.isTagEnable(tracer_type, ORMImpl.tracer_oql)) {
            StringBuilder oql = new StringBuilder();
            oql.append("SELECT");
            // A negative top means no TOP clause, while 0 is still printed as TOP 0.
            if (top >= 0) {
                oql.append(" TOP " + top);
            }
            if (selectFields != null && selectFields.length() > 0) {
                oql.append(' ').append(selectFields);
            }
            oql.append(" FROM ").append(entityName);
            if (filters != null && filters.length > 0) {
                oql.append(" WHERE ");
                for (int i = 0, n = filters.length; i < n; i++) {
                    if (i > 0) {
                        oql.append(" AND ");
                    }
                    QFilter qfilter = filters[i];
                    if (qfilter != null) {
                        // Filters carrying nested conditions are parenthesised so their inner
                        // connectives stay grouped apart from the AND joining the top-level
                        // filters.
                        boolean multi = qfilter.getNests(false).size() > 0;
                        if (multi) {
                            oql.append('(');
                        }
                        oql.append(qfilter);
                        if (multi) {
                            oql.append(')');
                        }
                    } else {
                        // A null entry still gets its AND separator and a NULL placeholder, so the
                        // traced text keeps one slot per array element.
                        oql.append(" NULL ");
                    }
                }
            }
            if (orderBys != null && orderBys.length() > 0) {
                oql.append(" ORDER BY ").append(orderBys);
            }
            ts.addTag(ORMImpl.tracer_oql, oql.toString());
        }
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        // Defaults: no ordering, from 0, length -1 and no Distinctable; the top-based overloads
        // map top to length with from 0.
        return queryDataSet(algoKey, entityName, selectFields, filters, null, 0, -1, null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, -1, null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top, Distinctable distinctable) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, distinctable);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int top) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0, top, null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int from, int length) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, from, length, null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys, int from, int length, Distinctable distinctable) {
        this.stat.beginTrace();
        // Both timer contexts start before the span and are stopped in the outer finally, so
        // failed calls are timed too.
        Timer timer = metricClientForQueryDataSet.timer(algoKey);
        Timer.Context ctx0 = timerForQueryDataSet.time();
        Timer.Context ctx = timer.time();
        try (TraceSpan ts = Tracer.create(tracer_type, "queryDataSet")) {
            ts.addTag(tracer_algokey, algoKey);
            ts.addTag(tracer_entityName, entityName);
            // The traced TOP is the upper row bound from + length; from 20 and length 10 trace TOP
            // 30, while the defaults 0 and -1 give -1 and no TOP clause.
            this.traceOQL(ts, entityName, selectFields, filters, orderBys, from + length);
            this.stat.beginSql();
            try {
                // The extra boolean and the two null arguments are fixed here, and getQuerySql
                // passes the same values, so both describe the same query.
                return impl.queryDataSet(algoKey, entityName, selectFields, false, filters, null, null, orderBys, from, length, distinctable);
            } finally {
                this.stat.endSql();
            }
        } finally {
            ctx0.stop();
            ctx.stop();
            this.stat.endTrace();
        }
    }

    @Override
    public int count(String algoKey, String entityName, QFilter[] filters) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "count")) {
            ts.addTag(tracer_algokey, algoKey);
            ts.addTag(tracer_entityName, entityName);
            // The trace shows "SELECT count(1) FROM ..." for readability; the delegate builds its
            // own statement.
            this.traceOQL(ts, entityName, "count(1)", filters, null, -1);
            this.stat.beginSql();
            try {
                return impl.count(algoKey, entityName, filters);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "count")) {
            ts.addTag(tracer_algokey, algoKey);
            ts.addTag(tracer_entityName, entityName);
            // Here the trace shows the caller's field list instead of count(1).
            this.traceOQL(ts, entityName, selectFields, filters, null, -1);
            this.stat.beginSql();
            try {
                return impl.count(algoKey, entityName, selectFields, filters);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public RowMeta createRowMeta(String entityName, String selectFields) {
        // Builds row metadata only; no span or cost statistics are recorded.
        return this.impl.genRowMeta(entityName, selectFields);
    }

    @Override
    public IDataEntityType getDataEntityType(String entityNamePath) {
        // Resolution goes through ORMConfiguration with this instance's cache wrapper.
        return ORMConfiguration.getDataEntityType(entityNamePath, entityTypeCache);
    }

    @Override
    public void setDataEntityType(String entityName, IDataEntityType dt) {
        // Stores the type in this instance's cache wrapper, the same object getDataEntityType,
        // newDynamicObject and the id generators pass to ORMConfiguration.
        entityTypeCache.putInstanceCache(entityName, dt);
    }

    @Override
    public DynamicObject newDynamicObject(String entityName) {
        return newDynamicObject(entityName, null);
    }

    @Override
    public DynamicObject newDynamicObject(DynamicObjectType type) {
        // Creates the object with a null id.
        return new DynamicObject(type, null);
    }

    @Override
    public DynamicObject newDynamicObject(String entityName, Object id) {
        // The type is resolved through the cache, and the id is passed to the constructor as
        // given, including null.
        DynamicObjectType dt = ORMConfiguration.getDataEntityType(entityName, entityTypeCache);
        return new DynamicObject(dt, id);
    }

    @Override
    public void clearDirty(DynamicObject obj) {
        ORMUtil.clearDirty(obj);
    }

    @Override
    public void clearDirty(DynamicObjectCollection cc) {
        ORMUtil.clearDirty(cc);
    }

    /**
     * Skips begin rows, then yields at most length rows. With begin 2, length 3 and 10 rows, rows
     * 0 and 1 are skipped, the first three hasNext calls return true and the fourth returns false,
     * giving rows 2 to 4. A begin past the end, or a length of 0 or less, yields an empty
     * collection.
     */
    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, int begin, int length) {
        try {
            Iterator<Row> iter = ds.iterator();
            for (int i = 0; i < begin && iter.hasNext(); i++) {
                iter.next();
            }
            Iterator<Row> pagedIter = new Iterator<Row>() {
                int i = 0;

                @Override
                public Row next() {
                    return iter.next();
                }

                @Override
                public boolean hasNext() {
                    // The counter advances on every hasNext call and is checked before the source
                    // iterator, so once the limit is passed the source is not consulted again.
                    if ((++i) > length) {
                        return false;
                    }
                    return iter.hasNext();
                }
            };
            return ORMUtil.toDynamicObjectCollection(pagedIter, ds.getRowMeta(), plain_object_name);
        } finally {
            // The DataSet is closed after conversion returns or throws, so the caller must not
            // reuse it.
            ds.close();
        }
    }

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(List<Row> ds, RowMeta rowMeta, int begin, int length) {
        // Same paging as the DataSet variant, but over a list; nothing is closed and the list
        // itself is not modified.
        Iterator<Row> iter = ds.iterator();
        for (int i = 0; i < begin && iter.hasNext(); i++) {
            iter.next();
        }
        Iterator<Row> pagedIter = new Iterator<Row>() {
            int i = 0;

            @Override
            public Row next() {
                return iter.next();
            }

            @Override
            public boolean hasNext() {
                if ((++i) > length) {
                    return false;
                }
                return iter.hasNext();
            }
        };
        return ORMUtil.toDynamicObjectCollection(pagedIter, rowMeta, plain_object_name);
    }

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(CachedDataSet cds, int begin, int length) {
        // Paging is left to the CachedDataSet's own ranged iterator instead of a wrapper.
        return ORMUtil.toDynamicObjectCollection(cds.iterator(begin, length), cds.getRowMeta(), plain_object_name);
    }

    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return ORMUtil.toDynamicObjectCollection(ds, plain_object_name);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds, DynamicObjectType dt) {
        // Builds objects of the given type instead of the generic plain type name.
        return ORMUtil.toDynamicObjectCollection(ds, dt);
    }

    @Override
    public Object setPrimaryKey(DynamicObject obj) {
        // Only SQL timing is recorded here; there is no trace span and no beginTrace.
        this.stat.beginSql();
        try {
            return impl.setPrimaryKey(obj);
        } finally {
            this.stat.endSql();
        }
    }

    @Override
    public long genLongId(String entityName) {
        // Resolves the entity type, then the type-based overload uses its alias as the key for DB
        // id generation.
        return genLongId(ORMConfiguration.getDataEntityType(entityName, entityTypeCache));
    }

    @Override
    public long genLongId(IDataEntityType dt) {
        return DB.genLongId(dt.getAlias());
    }

    @Override
    public long[] genLongIds(String entityName, int count) {
        // count is passed through unchanged to DB.genLongIds together with the type's alias.
        return genLongIds(ORMConfiguration.getDataEntityType(entityName, entityTypeCache), count);
    }

    @Override
    public long[] genLongIds(IDataEntityType dt, int count) {
        return DB.genLongIds(dt.getAlias(), count);
    }

    @Override
    public String genStringId(String entityName) {
        // String ids follow the same path as long ids: resolve the type, then generate by alias.
        return genStringId(ORMConfiguration.getDataEntityType(entityName, entityTypeCache));
    }

    @Override
    public String genStringId(IDataEntityType dt) {
        return DB.genStringId(dt.getAlias());
    }

    @Override
    public String[] genStringIds(String entityName, int count) {
        return genStringIds(ORMConfiguration.getDataEntityType(entityName, entityTypeCache), count);
    }

    @Override
    public String[] genStringIds(IDataEntityType dt, int count) {
        return DB.genStringIds(dt.getAlias(), count);
    }

    @Override
    public DynamicObject queryOne(String oql, Object[] params) {
        // Runs the full OQL query and takes the first row; no row limit is added, so every
        // matching row is fetched.
        List<DynamicObject> list = query(oql, params);
        return list.size() > 0 ? list.get(0) : null;
    }

    @Override
    public DynamicObjectCollection query(String oql, Object[] params) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "query_oql")) {
            // The caller's OQL is tagged verbatim, so traceOQL is not needed here.
            ts.addTag(tracer_oql, oql);
            this.stat.beginSql();
            try {
                return impl.query(oql, params);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "queryDataSet_oql")) {
            ts.addTag(tracer_algokey, algoKey);
            ts.addTag(tracer_oql, oql);
            this.stat.beginSql();
            try {
                // The OQL is parsed with QInfo.parse on every call before delegation.
                return impl.queryDataSet(algoKey, QInfo.parse(oql, false), params);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public Object save(DynamicObject obj) {
        // Returns null when the delegate returns no ids, instead of failing on get(0).
        final List<Object> ids = save(Arrays.asList(obj));
        return ids.size() > 0 ? ids.get(0) : null;
    }

    @Override
    public List<Object> save(DynamicObject[] objs) {
        return save(Arrays.asList(objs));
    }

    @Override
    public List<Object> save(List<DynamicObject> objs) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "save")) {
            if (objs != null && objs.size() > 0) {
                ts.addTag(tracer_entityName, objs.get(0).getDataEntityType().getName());
            }
            this.stat.beginSql();
            try {
                return impl.save(objs);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }

    @Override
    public SqlTreeNode getQuerySql(String oql, Object[] params) {
        // Parses the OQL and returns the SQL tree without running it; no tracing or cost
        // statistics are recorded.
        return impl.getQuerySQL(QInfo.parse(oql, false), params);
    }

    @Override
    public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters,
                                   String orderBys, int from, int length) {
        return getQuerySql(entityName, selectFields, filters, orderBys, from, length, null);
    }


    @Override
    public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int from, int length, Distinctable distinctable) {
        // Uses the same fixed boolean and null arguments as queryDataSet, so the returned tree
        // matches the statement queryDataSet would issue.
        return impl.getQuerySql(entityName, selectFields, false, filters, null, null, orderBys, from, length, distinctable);
    }

    @Override
    public Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters) {
        this.stat.beginTrace();
        try (TraceSpan ts = Tracer.create(tracer_type, "aggregate")) {
            ts.addTag(tracer_algokey, algoKey);
            ts.addTag(tracer_entityName, entityName);
            // The function list is joined with commas and the trailing comma is cut off;
            // ["sum(a)", "max(b)"] becomes "sum(a),max(b)," and then "sum(a),max(b)". The string
            // is built even when OQL tracing is off.
            StringBuilder selectFields = new StringBuilder();
            for (String func : funcs) {
                selectFields.append(func + ",");
            }
            this.traceOQL(ts, entityName, selectFields.substring(0, selectFields.length() - 1), filters, null, -1);
            this.stat.beginSql();
            try {
                // The delegate receives the original funcs array; the joined text serves only the
                // trace.
                return impl.aggregate(algoKey, entityName, funcs, filters);
            } finally {
                this.stat.endSql();
            }
        } finally {
            this.stat.endTrace();
        }
    }
}
