/*
 * Builds one SQL SELECT for a root entity and the tables joined onto it, and runs it through DBExt
 * as a DataSet or a PeekingDataSet. The constructor derives a child QContext from the shared query
 * context and renders the SQL and its bound parameters at once through createQueryParameter. That
 * rendering merges the WHERE and HAVING filters of the root object and of each joined object other
 * than extend and multi_lang joins, and may drop a main table in favour of its multi-language
 * table. The filter maps and the order-by and group-by lists are shared by reference with every
 * query built by the opt* methods, so a change made through one query is seen by the others. Large
 * IN filters can be rewritten just before execution; shouldRebuildSQL then makes the SQL render
 * again, and the resources the rewrite created are released when the returned data set closes or
 * the query fails.
 */
package kd.bos.orm.query.multi;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.audit.sql.ForbidExpressPropertyFilter;
import kd.bos.audit.sql.ForbidPKRangeFilter;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBExt;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;
import kd.bos.db.QueryMeta;
import kd.bos.db.SplittingReadConnectionProvider;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.tx.TX;
import kd.bos.lang.Lang;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MergeDBBeacon;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.hugein.HugeInUtil;
import kd.bos.orm.query.optimize.JoinDBTodo;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.util.Pair;

public class SingleQuery {

    /**
     * Prefixes that query() matches and cuts when it splices in TOP; they must match exactly what
     * doCreateQueryParameter appends, trailing space included.
     */
    private static final String sql_key_select = "SELECT ";
    private static final String sql_key_distinct = "DISTINCT ";
    private static final String sql_key_select_distinct = "SELECT DISTINCT ";

    /**
     * Read once, when the class loads, from the system property orm.optimize.langmaintable. Any
     * value other than a case-insensitive "true" turns off the replacement of main tables by their
     * language tables.
     */
    private static final boolean enableOptimizeLangMainTable = Boolean.valueOf(
        System.getProperty("orm.optimize.langmaintable", "true"));

    /**
     * Replacement used when the language optimisation is off or finds nothing to replace. Its
     * close does nothing, it returns a fresh empty map and no FROM replacement, so
     * doCreateQueryParameter renders the usual FROM and joins.
     */
    private static final LangReplaceMain empty_LangReplaceMain = new LangReplaceMain() {

        @Override
        public void close() {
        }

        @Override
        public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
            return new HashMap<>();
        }

        @Override
        public JoinTableInfo replaceFromJoinTableInfo() {
            return null;
        }
    };

    private IDataEntityType entityType;
    private String fullObjName;
    /**
     * Columns in SELECT order. query() may shrink this array by dropping inner fields, and
     * createQueryMeta builds the row metadata in this same order.
     */
    private PropertyField[] selectFields;
    /**
     * Join ON filters keyed by full object name or join entity path. The map is shared with
     * derived queries, and optInFilter adds rewritten filters to it.
     */
    private Map<String, QFilter> allJoinFilterMap;
    /**
     * WHERE filters keyed by full object name, shared with derived queries; optResetFilter
     * overwrites the root entry in place.
     */
    private Map<String, QFilter> allFilterMap;

    /**
     * Rendered SQL text plus its positional parameter values. params stays null until addParams is
     * given a non-empty array.
     */
    public class QueryParameter {

        String sql;
        Object[] params;

        /**
         * Appends in call order so the values line up with the placeholders. The first non-empty
         * array is kept by reference; later ones are concatenated into a new array. For example,
         * existing [a, b] plus [c] gives [a, b, c]. A null or empty input changes nothing.
         */
        private void addParams(Object[] params) {
            if (params == null || params.length <= 0) {
                return;
            }
            if (this.params == null || this.params.length == 0) {
                this.params = params;
                return;
            }
            Object[] both = new Object[this.params.length + params.length];
            System.arraycopy(this.params, 0, both, 0, this.params.length);
            System.arraycopy(params, 0, both, this.params.length, params.length);
            this.params = both;
        }

        @Override
        public String toString() {
            return sql;
        }

        public String getSql() {
            return sql;
        }

        public Object[] getParams() {
            return params;
        }

    }

    /**
     * Result of the language-table analysis. close clears the replacement alias map set on ctx,
     * which is why createQueryParameter holds it in try-with-resources around the rendering.
     */
    private interface LangReplaceMain extends AutoCloseable {

        @Override
        void close();

        Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap();

        JoinTableInfo replaceFromJoinTableInfo();
    }

    /**
     * Full object names whose filters this query owns. It starts with fullObjName and grows
     * through inheriteQueryRuntimeInfo. It is read by the where, having and join-on getters and by
     * optInFilter.
     */
    private Set<String> curFilterObjSet = new HashSet<>();
    /**
     * Fields handed to ctx.putPerformJoinField before each rendering; this may be null.
     */
    private List<PropertyField> performJoinFieldList;
    private List<OrderByInfo> allOrderByList;
    private List<GroupByInfo> allGroupByList;
    private Map<String, QFilter> allHavingFilterMap;
    /**
     * Row limit. Only query() uses it, and only when finallySingleQuery is true and the value is
     * zero or more, so a negative value adds no TOP.
     */
    private int top;
    private DBRoute dbRoute;
    private String parentFK;
    private QContext allCtx;
    private QContext ctx;

    /**
     * Objects covered by the rendered SQL: the root, each join other than extend and multi_lang,
     * and the objects ctx reports as selected. It drives the order-by and group-by lists and the
     * self-defined join SQL. It is only added to, never cleared, across renderings.
     */
    private Set<String> myFullObjNameSet = new HashSet<>();

    private QueryParameter queryParameter = null;
    /**
     * Returned by isInnerJoin. Merges combine it with OR.
     */
    private boolean withUserOriginFilter = false;

    /**
     * Filters this query has rendered into SQL; queries derived from it inherit them.
     */
    private Set<QFilter> usedFilterAndHaving = new HashSet<>();

    /**
     * When set, query and queryPeeking return an empty data set without reaching the database.
     */
    private boolean emptyQuery = false;

    /**
     * When false, ORDER BY is left out of the SQL, and order-by items are not checked by the
     * language optimisation.
     */
    private boolean orderByOnSQL = true;

    /**
     * Configurations for split-read connections. A null or empty set makes
     * createSplittingReadConnectionProvider return null.
     */
    private Set<DBConfig> dbConfigSet;

    /**
     * Set when filters were rewritten after the last rendering. query, queryPeeking and
     * getQueryParameter then render again, and createQueryParameter clears the flag.
     */
    private boolean shouldRebuildSQL = false;

    /**
     * Delegates with initQueryParameter true, so the child context is created with its silence
     * flag false.
     */
    private SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName,
                        PropertyField[] selectFields, List<PropertyField> performJoinFieldList,
                        Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
                        List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList,
                        Map<String, QFilter> allHavingFilterMap, int top, QContext allCtx,
                        boolean withUserOriginFilter, boolean orderByOnSQL) {
        this(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList,
            allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top,
            allCtx, withUserOriginFilter, true, orderByOnSQL);
    }

    /**
     * Stores the shared maps and lists by reference, picks the route through ReuseDBRoute for this
     * entity type, and builds a child QContext that reuses the shared entity-type cache, hints,
     * distinct policy and alias map. The SQL is rendered here, so every filter map must already be
     * filled when a query is constructed.
     */
    SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName,
                PropertyField[] selectFields, List<PropertyField> performJoinFieldList,
                Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
                List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList,
                Map<String, QFilter> allHavingFilterMap, int top, QContext allCtx,
                boolean withUserOriginFilter, boolean initQueryParameter, boolean orderByOnSQL) {
        super();

        this.parentFK = parentFK;
        this.entityType = entityType;
        this.fullObjName = fullObjName;
        this.selectFields = selectFields;

        this.performJoinFieldList = performJoinFieldList;

        this.allJoinFilterMap = allJoinFilterMap;
        this.allFilterMap = allFilterMap;
        this.allOrderByList = allOrderByList;
        this.allGroupByList = allGroupByList;
        this.allHavingFilterMap = allHavingFilterMap;

        this.withUserOriginFilter = withUserOriginFilter;
        this.orderByOnSQL = orderByOnSQL;

        this.top = top;

        this.curFilterObjSet.add(fullObjName);

        this.dbRoute = ReuseDBRoute.useDBRoute(entityType, dbRoute);

        this.allCtx = allCtx;

        // initQueryParameter false asks the child context to stay silent while it handles filters,
        // order-by and group-by.
        boolean silenceHandleAllFilterAndOrderAndGroupBy = !initQueryParameter;
        MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
        this.ctx = new QContext(entityType, fullObjName, selectFields,
            allCtx.getEntityTypeCache(), allCtx.getORMHint(), allCtx.getDistinctable(),
            silenceHandleAllFilterAndOrderAndGroupBy, allCtx.getSimpleEntityAliasMap(), allCtx);

        // The first rendering happens here. query() may render again after IN filters are
        // rewritten or inner fields are dropped.
        queryParameter = createQueryParameter();
    }

    /**
     * Runs the SELECT and returns its DataSet. The steps run in a fixed order: rewrite large IN
     * filters, audit the filters against the current SQL, drop inner fields and render again if
     * needed, then splice in TOP. A failure before the data set exists releases the IN resources
     * at once; otherwise they are released when the data set closes.
     */
    public DataSet query(String algoKey, boolean finallySingleQuery) {
        JoinDBTodo.test();

        if (emptyQuery) {
            return EmptyDataSet.createEmptyDataSet(algoKey, selectFields);
        }
        checkCrossObjectQuery();

        // Null when nothing was rewritten. Otherwise the handle must be closed exactly once: in
        // the catch below on failure, or by the close listener.
        AutoRelease autoRelease = optInFilter();

        DataSet ds;
        try {
            // The audit inspects the SQL as it stands at this point, before any inner fields are
            // dropped.
            auditFilter();

            // For the final query, fields flagged as inner are removed from the select list. The
            // array is replaced only when at least one field was removed, and that replacement
            // forces a new rendering.
            if (finallySingleQuery) {
                List<PropertyField> pfs = new ArrayList<>(selectFields.length);
                for (PropertyField pf : selectFields) {
                    if (!pf.isInnerField()) {
                        pfs.add(pf);
                    }
                }
                if (pfs.size() < selectFields.length) {
                    selectFields = pfs.toArray(new PropertyField[pfs.size()]);
                    shouldRebuildSQL = true;
                }
            }

            if (shouldRebuildSQL) {
                queryParameter = createQueryParameter();
            }

            String sql = queryParameter.sql;

            // TOP goes right after SELECT or SELECT DISTINCT. For example, with top 10, "SELECT
            // DISTINCT a.x FROM t a" becomes "SELECT DISTINCT TOP 10 a.x FROM t a". A top of 0
            // still produces TOP 0.
            if (finallySingleQuery && top >= 0) {
                if (sql.startsWith(sql_key_select_distinct)) {
                    sql = "SELECT DISTINCT TOP " + top + ' '
                          + sql.substring(sql_key_select_distinct.length());
                } else {
                    // Without DISTINCT, "SELECT a.x FROM t a" with top 5 becomes "SELECT TOP 5 a.x
                    // FROM t a".
                    sql = "SELECT TOP " + top + ' ' + sql.substring(sql_key_select.length());
                }
            }

            ds = DBExt.queryDataSet(algoKey, dbRoute, "/*ORM*/ " + sql, queryParameter.params,
                createSplittingReadConnectionProvider(), createQueryMeta());
        } catch (Throwable t) {
            if (autoRelease != null) {
                autoRelease.close();
            }
            throw t;
        }

        // Rows are read after this method returns, so the release waits for the data set's
        // beforeClosed callback.
        if (autoRelease != null) {
            ds.addListener(new DataSet.Listener() {
                @Override
                public void beforeClosed() {
                    autoRelease.close();
                }
            });
        }

        return ds;
    }

    /**
     * Same flow as query, but it returns a PeekingDataSet holding peekingSize rows ahead. It
     * neither drops inner fields nor adds TOP.
     */
    public PeekingDataSet queryPeeking(String algoKey, int peekingSize) {
        JoinDBTodo.test();

        if (emptyQuery) {
            return EmptyDataSet.createEmptyPeekingDataSet(algoKey, selectFields);
        }
        checkCrossObjectQuery();

        AutoRelease autoRelease = optInFilter();

        PeekingDataSet pds;
        try {
            auditFilter();

            if (shouldRebuildSQL) {
                queryParameter = createQueryParameter();
            }

            pds = DBExt.queryPeekingDataSet(algoKey, dbRoute,
                "/*ORM*/ " + queryParameter.sql, queryParameter.params, peekingSize,
                createSplittingReadConnectionProvider(), createQueryMeta());
        } catch (Throwable t) {
            if (autoRelease != null) {
                autoRelease.close();
            }
            throw t;
        }

        if (autoRelease != null) {
            // The listener goes on the wrapped DataSet, so closing that data set releases the IN
            // resources.
            pds.getDataSet().addListener(new DataSet.Listener() {
                @Override
                public void beforeClosed() {
                    autoRelease.close();
                }
            });
        }
        return pds;
    }

    /**
     * Rewrites large IN filters, but only when the feature is enabled and the mode is not
     * split_in. It collects this query's filter objects plus joined entry-entity tables nested
     * under them, rewrites the matching WHERE and HAVING filters, and returns one handle that
     * releases every resource created. It returns null when no resource was created.
     */
    private AutoRelease optInFilter() {
        if (HugeInConfig.isEnableOpt()
            && HugeInConfig.getOptType() != HugeInConfig.OptType.split_in) {
            try {
                List<AutoRelease> all = new ArrayList<>();

                Set<String> objNameSet = new HashSet<>();
                objNameSet.addAll(this.getCurFilterObjSet());

                // Joins are visited in order of their join table alias. A join is collected when
                // its table alias starts with an already collected name plus a dot and its entity
                // is an entry entity, so a name added in this loop can match later joins. For
                // example, with "bill" collected, "bill.entry" is added, and then "bill.entry.sub"
                // can match.
                List<JoinTableInfo> joinTableList = ctx.getJoinTableList();
                joinTableList.sort(new Comparator<JoinTableInfo>() {

                    @Override
                    public int compare(JoinTableInfo o1, JoinTableInfo o2) {
                        return o1.getJoinTableAlias().compareTo(o2.getJoinTableAlias());
                    }
                });
                for (JoinTableInfo jti : joinTableList) {
                    String joinObjectFullName = jti.getTableAlias();

                    boolean shouldAdd = false;
                    for (String name : objNameSet) {
                        if (joinObjectFullName.startsWith(name + '.')) {
                            if (ORMConfiguration.isEntryEntityType(jti.getEntityItem().entityType)) {
                                shouldAdd = true;
                                break;
                            }
                        }
                    }
                    if (shouldAdd) {
                        objNameSet.add(joinObjectFullName);
                    }
                }

                // Both the WHERE filter and the HAVING filter of each collected object are
                // examined.
                for (String objName : objNameSet) {
                    QFilter whereFilter = allFilterMap.get(objName);
                    if (whereFilter != null) {
                        optInFilter(whereFilter, all);
                    }
                    QFilter havingFilter = allHavingFilterMap.get(objName);
                    if (havingFilter != null) {
                        optInFilter(havingFilter, all);
                    }
                }

                // The SQL is rendered again only when a resource was created. Several handles are
                // wrapped in one lambda that closes each of them in list order.
                if (all.isEmpty()) {
                    return null;
                } else if (all.size() == 1) {
                    queryParameter = createQueryParameter();
                    return all.get(0);
                } else {
                    queryParameter = createQueryParameter();
                    return () -> {
                        for (AutoRelease ar : all) {
                            ar.close();
                        }
                    };
                }
            } catch (Exception e) {
                // Checked exceptions from the rewrite are rethrown as unchecked.
                throw ExceptionUtil.asRuntimeException(e);
            }
        }
        return null;
    }

    /**
     * On Oracle the filter is rewritten in place to use a variable table, and no handle is
     * produced. On other databases a temporary-table rewrite may return a release handle and a new
     * join filter. That filter is rendered against ctx and stored in allJoinFilterMap under its
     * join entity path. Either branch marks the SQL for a new rendering.
     */
    private void optInFilter(QFilter filterLinks, List<AutoRelease> all) throws Exception {
        List<QFilter> inFilters = HugeInUtil.findOptInFilter(filterLinks, dbRoute);
        for (QFilter filter : inFilters) {
            DBType dbType = DB.getDBType(dbRoute);
            if (dbType == DBType.Oracle) {
                HugeInUtil.optWithVariableTable(filter, dbRoute, ctx.getEntityTypeCache());
                shouldRebuildSQL = true;
            } else {
                // Oracle took the other branch, so the flag passed here is true only for DM.
                Pair<AutoRelease, QFilter> pair = HugeInUtil.optWithTemplateTable(filter, dbRoute,
                    ctx.getEntityTypeCache(), dbType == DBType.Oracle || dbType == DBType.DM,
                    fullObjName, ctx);
                if (pair != null) {
                    QFilter newFilter = pair.getValue();

                    newFilter.toQParameter(ctx);

                    QFilter oldJoinFilter = allJoinFilterMap.get(newFilter.getJoinEntityPath());
                    if (oldJoinFilter == null) {
                        allJoinFilterMap.put(newFilter.getJoinEntityPath(), newFilter);
                    } else {
                        oldJoinFilter = oldJoinFilter.and(newFilter);
                    }

                    all.add(pair.getKey());

                    shouldRebuildSQL = true;
                }
            }
        }
    }

    /**
     * Returns the last rendered SQL and parameters without rendering again, even when
     * shouldRebuildSQL is set; getQueryParameter renders first.
     */
    public SqlRequest getQuerySql() {
        return new SqlRequest(queryParameter.sql, queryParameter.params, dbRoute, parentFK);
    }

    /**
     * Builds one Field per select field, in select order, so column positions match the SQL. A
     * complex property is typed by its target type's primary key, and a field with no property
     * gets the unknown type. An encrypted simple property gets a decrypt transform on its column.
     */
    private QueryMeta createQueryMeta() {
        QueryMeta qm = new QueryMeta();
        Field[] fs = new Field[selectFields.length];
        int i = 0;
        for (PropertyField f : selectFields) {
            IDataEntityProperty dp = f.getPeropertyType();
            String name = f.getAlias();

            if (dp instanceof IComplexProperty) {
                dp = ((IComplexProperty)dp).getComplexType().getPrimaryKey();
            }

            DataType o = dp == null ? DateType.UnknownType
                : DataSetDataType.getDataType(dp.getPropertyType());

            fs[i++] = new Field(name, o);
            if (dp instanceof ISimpleProperty) {
                if (((ISimpleProperty)dp).isEncrypt()) {
                    // fs[i - 1] is the field just stored, because i has already been advanced.
                    qm.setTransFunction(fs[i - 1], FieldDecrypt.get((ISimpleProperty)dp));
                }
            }
        }

        RowMeta rm = new RowMeta(fs);
        qm.setRowMeta(rm);
        return qm;
    }

    /**
     * Flattens the WHERE and HAVING filters together with all their nests, then passes the current
     * SQL to the audit hooks. When the expression check is on, a filter whose property or
     * expression value is an expression is audited, and a true result ends the scan. When the
     * range check is on, a <, >, >= or <= comparison on the primary key is audited, whether the
     * key is the filter's property or its expression value, and the scan ends.
     */
    private void auditFilter() {

        List<QFilter> allFilter = new LinkedList<>();

        QFilter whereFilter = getWhereFilter();
        if (whereFilter != null) {
            allFilter.add(whereFilter);

            for (QFilter.QFilterNest nest : whereFilter.getNests(true)) {
                allFilter.add(nest.getFilter());
            }
        }
        QFilter havingFilter = getHavingFilter();
        if (havingFilter != null) {
            allFilter.add(havingFilter);

            for (QFilter.QFilterNest nest : havingFilter.getNests(true)) {
                allFilter.add(nest.getFilter());
            }
        }
        if (allFilter.isEmpty()) {
            return;
        }

        // Lowercased so that comparisons with filter properties ignore case.
        String pk = entityType.getPrimaryKey().getName().toLowerCase();

        for (QFilter filter : allFilter) {
            if (ForbidExpressPropertyFilter.isEnable()) {
                PropertyField pf = filter.__getParsedProperty(ctx);
                if (pf.isExpress()) {
                    if (ForbidExpressPropertyFilter.audit(queryParameter.sql)) {
                        return;
                    }
                }

                if (filter.isExpressValue()) {
                    pf = filter.__getParsedExpressValue(ctx);
                    if (pf.isExpress()) {
                        if (ForbidExpressPropertyFilter.audit(queryParameter.sql)) {
                            return;
                        }
                    }
                }
            }

            if (ForbidPKRangeFilter.isEnable()) {
                if ((!filter.isExpressValue() && pk.equals(filter.getProperty().toLowerCase()))
                    || (filter.isExpressValue()
                        && pk.equals(String.valueOf(filter.getValue()).toLowerCase()))) {
                    String cp = filter.getCP();
                    if ("<".equals(cp) || ">".equals(cp) || ">=".equals(cp) || "<=".equals(cp)) {
                        ForbidPKRangeFilter.audit(queryParameter.sql);
                        return;
                    }
                }
            }
        }
    }

    private void checkCrossObjectQuery() {
    }

    /**
     * Returns null when no split-read configurations are set. Otherwise each getConnection call
     * asks TX for a split-read connection over those configurations.
     */
    private SplittingReadConnectionProvider createSplittingReadConnectionProvider() {
        if (dbConfigSet == null || dbConfigSet.size() == 0) {
            return null;
        }
        return new SplittingReadConnectionProvider() {
            @Override
            public Connection getConnection() {
                return TX.getSplittingReadConnection(dbConfigSet);
            }
        };
    }

    public void setEmptyQuery(boolean emptyQuery) {
        this.emptyQuery = emptyQuery;
    }

    public QContext getAllCtx() {
        return allCtx;
    }

    public QContext getCtx() {
        return ctx;
    }

    /**
     * Narrows the shared order-by list to the objects covered by this query's SQL. The result
     * depends on myFullObjNameSet at the time of the call; createQueryParameter fills that set
     * before ORDER BY is rendered.
     */
    public List<OrderByInfo> getOrderInfoList() {
        List<OrderByInfo> ret = new ArrayList<>();
        for (OrderByInfo orderBy : this.allOrderByList) {
            if (myFullObjNameSet.contains(orderBy.getFullObjectName())) {
                ret.add(orderBy);
            }
        }
        return ret;
    }

    /**
     * Same narrowing as getOrderInfoList, applied to the shared group-by list.
     */
    public List<GroupByInfo> getGroupByInfoList() {
        List<GroupByInfo> ret = new ArrayList<>();
        for (GroupByInfo groupBy : this.allGroupByList) {
            if (myFullObjNameSet.contains(groupBy.getFullObjectName())) {
                ret.add(groupBy);
            }
        }
        return ret;
    }

    /**
     * Reports withUserOriginFilter; no join type is consulted.
     */
    public boolean isInnerJoin() {
        return withUserOriginFilter;
    }

    void setWithUserOriginFilter(boolean withUserOriginFilter) {
        this.withUserOriginFilter = withUserOriginFilter;
    }

    /**
     * True when any object in curFilterObjSet has a WHERE filter. Nothing is copied or combined.
     */
    public boolean withWhereFilter() {
        for (String objName : curFilterObjSet) {
            QFilter objFilter = allFilterMap.get(objName);
            if (objFilter != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * ANDs the WHERE filters of every object in curFilterObjSet, calling and only on copies so the
     * shared map entries are not the receivers. Returns null when none exist. The combination
     * follows HashSet iteration order.
     */
    public QFilter getWhereFilter() {
        QFilter ret = null;
        for (String objName : curFilterObjSet) {
            QFilter objFilter = allFilterMap.get(objName);
            if (objFilter != null) {
                objFilter = objFilter.copy();
                if (ret == null) {
                    ret = objFilter;
                }
                else {
                    ret = ret.and(objFilter);
                }
            }
        }
        return ret;
    }

    /**
     * Same as getWhereFilter, but over the HAVING map.
     */
    public QFilter getHavingFilter() {
        QFilter ret = null;
        for (String objName : curFilterObjSet) {
            QFilter objFilter = allHavingFilterMap.get(objName);
            if (objFilter != null) {
                objFilter = objFilter.copy();
                if (ret == null) {
                    ret = objFilter;
                }
                else {
                    ret = ret.and(objFilter);
                }
            }
        }
        return ret;
    }

    /**
     * Same as getWhereFilter, but over the join ON map.
     */
    public QFilter getJoinOnFilter() {
        QFilter ret = null;
        for (String objName : curFilterObjSet) {
            QFilter objFilter = this.allJoinFilterMap.get(objName);
            if (objFilter != null) {
                objFilter = objFilter.copy();
                if (ret == null) {
                    ret = objFilter;
                }
                else {
                    ret = ret.and(objFilter);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the live set, so callers that add to it change which filters this query owns.
     */
    public Set<String> getCurFilterObjSet() {
        return curFilterObjSet;
    }

    public List<OrderByInfo> getAllOrderByList() {
        return allOrderByList;
    }

    public Map<String, QFilter> getAllWhereFilterMap() {
        return allFilterMap;
    }

    public void setOrderByOnSQL(boolean orderByOnSQL) {
        this.orderByOnSQL = orderByOnSQL;
    }

    public boolean isOrderByOnSQL() {
        return orderByOnSQL;
    }

    /**
     * Renders again first if filters were rewritten since the last rendering.
     */
    public QueryParameter getQueryParameter() {
        if (shouldRebuildSQL) {
            queryParameter = createQueryParameter();
        }
        return queryParameter;
    }

    /**
     * Gathers this query's WHERE and HAVING filters: copies of the root object's filters ANDed
     * with copies of each joined object's filters, skipping extend and multi_lang joins. Each
     * covered object is recorded in myFullObjNameSet, and the SQL is rendered inside the language
     * replacement scope. The finally block clears shouldRebuildSQL and the replacement alias map
     * even when rendering throws.
     */
    private QueryParameter createQueryParameter() {
        if (performJoinFieldList != null) {
            for (PropertyField field : performJoinFieldList) {
                ctx.putPerformJoinField(field);
            }
        }

        // The root filter is looked up by fullObjName alone, not through curFilterObjSet.
        QFilter whereFilter = allFilterMap.get(this.fullObjName);
        if (whereFilter != null) {
            whereFilter = whereFilter.copy();
        }
        QFilter havingFilter = allHavingFilterMap.get(this.fullObjName);
        if (havingFilter != null) {
            havingFilter = havingFilter.copy();
        }

        myFullObjNameSet.add(this.fullObjName);

        for (JoinTableInfo join : ctx.getJoinTableList()) {
            JoinTableTypeEnum type = join.getJoinTableType();
            if (type == JoinTableTypeEnum.extend || type == JoinTableTypeEnum.multi_lang) {
                continue;
            }

            String joinFullObjName = join.getEntityItem().getFullObjectName();

            QFilter joinWhere = this.allFilterMap.get(joinFullObjName);
            if (joinWhere != null) {
                joinWhere = joinWhere.copy();
            }
            if (whereFilter == null) {
                whereFilter = joinWhere;
            } else if (joinWhere != null) {
                whereFilter = whereFilter.and(joinWhere);
            }

            QFilter joinHaving = this.allHavingFilterMap.get(joinFullObjName);
            if (joinHaving != null) {
                joinHaving = joinHaving.copy();
            }
            if (havingFilter == null) {
                havingFilter = joinHaving;
            } else if (joinHaving != null) {
                havingFilter = havingFilter.and(joinHaving);
            }

            this.myFullObjNameSet.add(joinFullObjName);
        }

        // Closing the replacement clears ctx's alias map; the finally block clears it again, which
        // covers the replacement whose close does nothing.
        try (LangReplaceMain replace = tryReplaceMainByLang(whereFilter, havingFilter);) {
            return doCreateQueryParameter(whereFilter, havingFilter,
                replace.replaceMainJoinTableInfoMap(), replace.replaceFromJoinTableInfo());
        } finally {
            shouldRebuildSQL = false;
            ctx.setReplaceEntityAliasMap(null);
        }
    }

    /**
     * Decides, for each multi_lang join, whether its main table can be left out so that the
     * language table stands in for it. A pair qualifies only if the main join's field is the main
     * entity's primary key alias, neither side is an inner join, selects, filters, join filters,
     * order-by and group-by reach the main table only through its primary key or multi-language
     * properties, and every other join onto the main table uses its primary key. Qualifying pairs
     * fill the returned maps and ctx's alias map.
     */
    private LangReplaceMain tryReplaceMainByLang(QFilter whereFilter, QFilter havingFilter) {
        if (!enableOptimizeLangMainTable) {
            return empty_LangReplaceMain;
        }

        // Runs before ctx's join list is read, so any joins these renderings add to ctx are part
        // of the scan below.
        tryReplaceMainByLang_prePerformJoin(whereFilter, havingFilter);

        Map<SingleQueryTableInfo, SingleQueryTableInfo> mainLangTableInfoMap = new HashMap<>();
        Map<String, SingleQueryTableInfo> allTableInfoMap = new HashMap<>();
        allTableInfoMap.put(fullObjName, SingleQueryTableInfo.fromTable(entityType, fullObjName));
        for (JoinTableInfo join : ctx.getJoinTableList()) {
            allTableInfoMap.put(join.getTableAlias(), SingleQueryTableInfo.joinTable(join));
        }

        // A language join is paired with the join whose table alias equals the language join's
        // join alias, or with the root table when there is none. For example, a language join
        // whose join alias is "bill.unit" pairs with the join aliased "bill.unit"; if no join has
        // that alias, it pairs with the root table.
        for (JoinTableInfo langJoin : ctx.getJoinTableList()) {
            if (langJoin.getJoinTableType() == JoinTableTypeEnum.multi_lang) {
                boolean findMain = false;
                String mainAlias = langJoin.getJoinTableAlias();
                for (JoinTableInfo mainJoin : ctx.getJoinTableList()) {
                    if (!mainJoin.getTableAlias().equals(mainAlias)) {
                        continue;
                    }
                    SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(mainJoin.getTableAlias());
                    SingleQueryTableInfo langTableInfo = allTableInfoMap.get(langJoin.getTableAlias());
                    mainLangTableInfoMap.put(mainTableInfo, langTableInfo);
                    findMain = true;
                    break;
                }

                if (!findMain) {
                    SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(fullObjName);
                    SingleQueryTableInfo langTableInfo = allTableInfoMap.get(langJoin.getTableAlias());
                    mainLangTableInfoMap.put(mainTableInfo, langTableInfo);
                }
            }
        }

        Map<SingleQueryTableInfo, SingleQueryTableInfo> replaceMap = new HashMap<>();

        if (!mainLangTableInfoMap.isEmpty()) {
            Map<String, String> replaceAliasMap = new HashMap<>();

            for (SingleQueryTableInfo mainJoin : mainLangTableInfoMap.keySet()) {
                SingleQueryTableInfo langJoin = mainLangTableInfoMap.get(mainJoin);
                boolean canIgnoreJoin = true;

                // A non-root main table must be joined on its primary key alias; otherwise the
                // pair is rejected.
                if (!mainJoin.isFromTable() && !mainJoin.joinTable.getField()
                    .equalsIgnoreCase(mainJoin.entityType.getPrimaryKey().getAlias())) {
                    canIgnoreJoin = false;
                }

                if (!mainJoin.isFromTable()) {
                    // An inner join can remove rows, so dropping either side could change the
                    // result; both sides must be non-inner joins.
                    canIgnoreJoin &= mainJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
                }
                if (!langJoin.isFromTable()) {
                    canIgnoreJoin &= langJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
                }

                canIgnoreJoin &= canReplaceByLang_selectFields(mainJoin);

                // The filter, order-by and group-by checks run only while the pair is still a
                // candidate, and each one is skipped once an earlier check has failed.
                if (canIgnoreJoin) {
                    String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();

                    canIgnoreJoin &= canReplaceByLang_QFilter(mainJoin, langJoin, pk, whereFilter);
                    if (canIgnoreJoin) {
                        canIgnoreJoin &= canReplaceByLang_QFilter(mainJoin, langJoin, pk, havingFilter);
                    }

                    if (canIgnoreJoin && langJoin.joinTable.getJoinFilters() != null) {
                        canIgnoreJoin &= canReplaceByLang_QFilter(mainJoin, langJoin, pk,
                            langJoin.joinTable.getJoinFilters());
                    }

                    if (canIgnoreJoin) {
                        canIgnoreJoin &= canReplaceByLang_orderBy(mainJoin, langJoin, pk);
                    }

                    if (canIgnoreJoin) {
                        canIgnoreJoin &= canReplaceByLang_groupBy(mainJoin, langJoin, pk);
                    }
                }

                // Any other join that hangs off the main table must join on the main table's
                // primary key, because the main alias is then mapped to the language alias through
                // ctx.
                if (canIgnoreJoin) {
                    for (SingleQueryTableInfo join : allTableInfoMap.values()) {
                        if (!join.isFromTable() && join != mainJoin && join != langJoin
                            && join.joinTable.getJoinTableAlias()
                                .equalsIgnoreCase(mainJoin.getTableAlias())) {
                            String pkField = mainJoin.entityType.getPrimaryKey().getAlias();
                            if (!join.joinTable.getJoinField().equalsIgnoreCase(pkField)) {
                                canIgnoreJoin = false;
                                break;
                            }
                        }
                    }
                }

                if (canIgnoreJoin) {
                    replaceAliasMap.put(mainJoin.getTableAlias(), langJoin.getTableAlias());
                    replaceMap.put(langJoin, mainJoin);
                }
            }

            // A pair whose main side is the root table becomes the FROM replacement; the other
            // pairs map the language join to the main join it replaces.
            Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap = new HashMap<>();
            JoinTableInfo replaceFromJoinTableInfo = null;
            for (SingleQueryTableInfo lang : replaceMap.keySet()) {
                SingleQueryTableInfo main = replaceMap.get(lang);
                if (main.isFromTable()) {
                    replaceFromJoinTableInfo = lang.joinTable;
                } else {
                    replaceMainJoinTableInfoMap.put(lang.joinTable, main.joinTable);
                }
            }

            ctx.setReplaceEntityAliasMap(replaceAliasMap);

            // Copied into a final local so the anonymous class can capture it.
            JoinTableInfo aReplaceFromJoinTableInfo = replaceFromJoinTableInfo;
            return new LangReplaceMain() {

                @Override
                public void close() {
                    ctx.setReplaceEntityAliasMap(null);
                }

                @Override
                public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
                    return replaceMainJoinTableInfoMap;
                }

                @Override
                public JoinTableInfo replaceFromJoinTableInfo() {
                    return aReplaceFromJoinTableInfo;
                }
            };
        }
        return empty_LangReplaceMain;
    }

    /**
     * Rejects the pair when any selected field on the main table's alias is an expression or is
     * not that table's primary key. Fields on other aliases are ignored.
     */
    private boolean canReplaceByLang_selectFields(SingleQueryTableInfo mainJoin) {
        String joinFullObjectAliasName = mainJoin.getTableAlias();
        for (PropertyField pf : this.selectFields) {
            String fullObjectAliasName = pf.getEntityAlias();
            if (joinFullObjectAliasName.equals(fullObjectAliasName)) {
                boolean isPKField = pf.getEntityType().getPrimaryKey().getName()
                    .equalsIgnoreCase(pf.getName());
                if (pf.isExpress() || !isPKField) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checked only when ORDER BY goes into the SQL. An order-by item with no parsed property, or
     * one built from an expression, rejects the pair even when it belongs to another object. Items
     * on the main object pass only when they use the primary key name or a multi-language
     * property.
     */
    private boolean canReplaceByLang_orderBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin,
                                             String pk) {

        if (orderByOnSQL) {
            for (OrderByInfo ob : getOrderInfoList()) {
                String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase();

                PropertySegExpress pe = ob.getPropertySegExpress();
                if (pe == null || pe.isExpress()) {
                    return false;
                }

                if (!ob.getFullObjectName().toLowerCase().equalsIgnoreCase(mainFullObjectName)) {
                    continue;
                }

                PropertyField pf = pe.getPropertyField();

                if (pf.getName().equals(pk)) {
                    continue;
                }

                IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());

                if (pType != null && ORMConfiguration.isMultiLangPropertyType(pType)) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as canReplaceByLang_orderBy, applied to group-by items; it is checked whether or
     * not ORDER BY is on the SQL.
     */
    private boolean canReplaceByLang_groupBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin,
                                             String pk) {
        for (GroupByInfo gb : getGroupByInfoList()) {
            String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase();

            PropertySegExpress pe = gb.getPropertySegExpress();
            if (pe == null || pe.isExpress()) {
                return false;
            }

            if (!gb.getFullObjectName().toLowerCase().equalsIgnoreCase(mainFullObjectName)) {
                continue;
            }

            PropertyField pf = pe.getPropertyField();
            if (pf.getName().equals(pk)) {
                continue;
            }

            IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());

            if (pType != null && ORMConfiguration.isMultiLangPropertyType(pType)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Follows the rendering order of doCreateQueryParameter, which is WHERE, then ORDER BY when it
     * goes on the SQL, then GROUP BY, then HAVING. The rendered text is thrown away.
     */
    private void tryReplaceMainByLang_prePerformJoin(QFilter whereFilter, QFilter havingFilter) {

        if (whereFilter != null) {
            whereFilter.toQParameter(ctx);
        }

        if (orderByOnSQL) {
            for (OrderByInfo orderBy : getOrderInfoList()) {
                ctx.getOrderBy(orderBy);
            }
        }

        for (GroupByInfo groupBy : getGroupByInfoList()) {
            ctx.getGroupBy(groupBy);
        }

        if (havingFilter != null) {
            havingFilter.toQParameter(ctx);
        }
    }

    /**
     * Flattens the filter and all its nests. A full-text match in any part rejects the pair, and
     * each part's property, plus its expression value when it has one, must pass langHasProperty.
     * A null filter passes.
     */
    private boolean canReplaceByLang_QFilter(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin,
                                             String pk, QFilter whereFilter) {
        if (whereFilter != null) {
            List<QFilter> segs = new ArrayList<>();
            segs.add(whereFilter);
            for (QFilter.QFilterNest nest : whereFilter.getNests(true)) {
                segs.add(nest.getFilter());
            }

            String mainFullObjectName = mainJoin.getTableAlias();
            for (QFilter f : segs) {
                if (QMatches.isFtlike(f)) {
                    return false;
                }

                PropertyField pf = f.__getParsedProperty(ctx);
                if (!langHasProperty(pf, mainFullObjectName, mainJoin, pk, false)) {
                    return false;
                }

                if (f.isExpressValue()) {
                    pf = f.__getParsedExpressValue(ctx);
                    if (!langHasProperty(pf, mainFullObjectName, mainJoin, pk, false)) {
                        return false;
                    }
                }
            }

        }

        return true;
    }

    /**
     * Registers the field on ctx, then checks every underlying property: each operand of an
     * expression, or the field itself. A property on the main table passes only when it is the
     * primary key or a multi-language property. A field that ctx returns as null passes. With
     * isMatchPF true, any property outside the main table also fails, but both callers here pass
     * false.
     */
    private boolean langHasProperty(PropertyField rootPF, String mainFullObjectName, SingleQueryTableInfo mainJoin,
                                    String pk, boolean isMatchPF) {
        rootPF = ctx.putPerformJoinField(rootPF);

        if (rootPF == null) {
            return true;
        }

        List<PropertyField> pfs;

        if (rootPF.isExpress()) {
            pfs = new ArrayList<>();
            pfs.addAll(rootPF.getPropertySegExpress().getPropertyFields());
        } else {
            pfs = new ArrayList<>();
            pfs.add(rootPF);
        }

        for (PropertyField pf : pfs) {
            if (mainFullObjectName.equals(pf.getFullObjectName())) {

                if (pf.getName().equals(pk)) {
                    continue;
                }

                IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());

                if (pType != null && ORMConfiguration.isMultiLangPropertyType(pType)) {
                    continue;
                }

                return false;
            }

            if (isMatchPF) {
                return false;
            }
        }

        return true;
    }

    /**
     * WHERE, ORDER BY, GROUP BY and HAVING are rendered before the SELECT list. The object set
     * read from ctx after WHERE decides which order-by and group-by items and which self-defined
     * join SQL are included.
     */
    private QueryParameter doCreateQueryParameter(QFilter whereFilter, QFilter havingFilter,
                                                  Map<JoinTableInfo, JoinTableInfo> replaceTableInfoMap,
                                                  JoinTableInfo replaceFromJoinTableInfo) {

        QueryParameter ret = new QueryParameter();

        String sqlWhere = null;
        QParameter whereQP = null;
        if (whereFilter != null) {
            whereQP = whereFilter.toQParameter(ctx);
            sqlWhere = whereQP.getSql();
        }
        // Adds the objects ctx reports as selected once WHERE is rendered, so their order-by and
        // group-by items and their join SQL are included.
        this.myFullObjNameSet.addAll(ctx.getCurrentSelectObjectSet());

        String sqlOrderBy = null;
        if (orderByOnSQL) {
            for (OrderByInfo orderBy : getOrderInfoList()) {
                String seg = ctx.getOrderBy(orderBy);
                if (sqlOrderBy == null) {
                    // The line breaks only lay out the text; two items give "\r\nORDER BY a, b".
                    sqlOrderBy = "\r\nORDER BY " + seg;
                } else {
                    sqlOrderBy += ", " + seg;
                }
            }
        }
        String sqlGroupBy = null;
        for (GroupByInfo groupBy : getGroupByInfoList()) {
            String seg = ctx.getGroupBy(groupBy);
            if (sqlGroupBy == null) {
                sqlGroupBy = "\r\nGROUP BY " + seg;
            } else {
                sqlGroupBy += ", " + seg;
            }
        }
        String sqlHaving = null;
        QParameter havingQP = null;
        if (havingFilter != null) {
            havingQP = havingFilter.toQParameter(ctx);
            sqlHaving = "\r\nHAVING " + havingQP.getSql();
        }

        StringBuilder sql = new StringBuilder();

        sql.append(sql_key_select);

        boolean hasDistinct = false;
        // The distinct policy is consulted only for a top-level object, one with no dot in its
        // full name. The map marks a joined object true when a plain select field, or any operand
        // of an expression field, belongs to it; the policy receives this map together with the
        // entity type.
        if (ctx.getDistinctable() != null && fullObjName.indexOf('.') == -1) {
            Map<String, Boolean> joinEntitySelectFieldMap = new HashMap<>();
            for (JoinTableInfo join : ctx.getJoinTableList()) {
                joinEntitySelectFieldMap.put(join.getEntityItem().getFullObjectName(), false);
            }

            for (PropertyField f : this.selectFields) {
                if (f.isExpress()) {
                    if (f.getPropertySegExpress() != null) {
                        for (PropertyField ef : f.getPropertySegExpress().getPropertyFields()) {
                            if (joinEntitySelectFieldMap.containsKey(ef.getFullObjectName())) {
                                joinEntitySelectFieldMap.put(ef.getFullObjectName(), true);
                            }
                        }
                    }
                } else if (joinEntitySelectFieldMap.containsKey(f.getFullObjectName())) {
                    joinEntitySelectFieldMap.put(f.getFullObjectName(), true);
                }
            }

            if (ctx.getDistinctable().distinct(entityType, joinEntitySelectFieldMap)) {
                sql.append(sql_key_distinct);
                hasDistinct = true;
            }
        }

        // If the policy added no DISTINCT, any join onto a multi-basedata entity forces one. The
        // break keeps DISTINCT from being appended twice.
        if (!hasDistinct) {
            for (JoinTableInfo join : ctx.getJoinTableList()) {
                EntityItem ei = join.getEntityItem();
                if (ORMConfiguration.isMulBasedata(ei.entityType)) {
                    sql.append(sql_key_distinct);
                    break;
                }
            }
        }

        sql.append(ctx.getSelects(fullObjName, selectFields));
        sql.append("\r\nFROM ");

        QParameter langAsMainQP = null;
        // When the root table is replaced, FROM names the language table under its short alias,
        // and WHERE filters on the current language. For example, with alias t1, WHERE x and no
        // join filter, the result is t1.FLocaleId='<current Lang>' AND (x); a language join filter
        // is added inside its own parentheses after the language test.
        if (replaceFromJoinTableInfo != null) {
            String langAlias = ctx.getSimpleEntityAlias(replaceFromJoinTableInfo.getTableAlias());
            sql.append(replaceFromJoinTableInfo.getTable() + ' ' + langAlias);

            QFilter joinFilter = replaceFromJoinTableInfo.getJoinFilters();
            String langFilterSQL = langAlias + '.' + "FLocaleId" + '=' + '\'' + Lang.get().toString() + '\'';
            if (joinFilter != null) {
                langAsMainQP = joinFilter.toQParameter(ctx);
                langFilterSQL += " AND (" + langAsMainQP.getSql() + ')';
            }
            if (sqlWhere == null) {
                sqlWhere = langFilterSQL;
            } else {
                sqlWhere = langFilterSQL + " AND (" + sqlWhere + ')';
            }
        } else {
            sql.append(entityType.getAlias() + ' ' + ctx.getSimpleEntityAlias(fullObjName));
        }

        List<JoinTableInfo> joinWithFilters = new ArrayList<>();

        // Main joins that are replaced, and the language join used as FROM, are skipped. A
        // language join that replaces a main join is copied and takes over that join's join field
        // and join alias, so it attaches where the main table did.
        for (JoinTableInfo join : ctx.getJoinTableList()) {
            if (replaceTableInfoMap.containsValue(join) || join == replaceFromJoinTableInfo) {
                continue;
            }

            if (replaceTableInfoMap.containsKey(join)) {
                JoinTableInfo mainJoin = replaceTableInfoMap.get(join);

                join = join.copy();
                join.setJoinField(mainJoin.getJoinField());
                join.setJoinTableAlias(mainJoin.getJoinTableAlias());
            }

            JoinTableTypeEnum type = join.getJoinTableType();
            // Extend and multi_lang joins are written without ON filters from allJoinFilterMap.
            if (type == JoinTableTypeEnum.extend || type == JoinTableTypeEnum.multi_lang) {
                sql.append(join.toJoinSql(ctx));
                continue;
            }

            // A join filter that is not raw SQL must start with an AND nest. A copy of it, with
            // maskCurrent applied, becomes the join's ON filter, and the join is kept so its
            // parameters are bound in the order the joins were written.
            QFilter joinFilter = this.allJoinFilterMap.get(join.getEntityItem().getFullObjectName());
            if (joinFilter != null && !joinFilter.isJoinSQLFilter()) {
                List<QFilter.QFilterNest> joinFilterNests = joinFilter.getNests(false);
                if (!joinFilterNests.isEmpty()) {
                    if (!joinFilterNests.get(0).isAnd()) {
                        // Thrown when the first nest is not an AND.
                        throw new IllegalArgumentException("JoinFilter格式不正确，请用QFilter.join创建。");
                    }

                    QFilter nestFilter = joinFilter.copy();
                    nestFilter.maskCurrent();
                    join.setJoinFilter(nestFilter);
                }
                joinWithFilters.add(join);
            }

            sql.append(join.toJoinSql(ctx));
        }

        List<Object[]> joinSQLParams = new ArrayList<>();

        // Self-defined join SQL follows all the generated joins, in HashSet order over
        // myFullObjNameSet, and its parameters are collected in that same order.
        for (String objectName : this.myFullObjNameSet) {
            QFilter joinFilter = this.allJoinFilterMap.get(objectName);
            if (joinFilter != null && joinFilter.isJoinSQLFilter()) {
                sql.append("\r\n");
                QParameter qp = joinFilter.__getSelfDefinedQParameter();
                sql.append(qp.getSql());
                joinSQLParams.add(qp.getParameters());
            }
        }

        // The clauses go in the order SQL requires: WHERE, GROUP BY, HAVING, ORDER BY.
        if (sqlWhere != null) {
            sql.append("\r\nWHERE " + sqlWhere);
        }
        if (sqlGroupBy != null) {
            sql.append(sqlGroupBy);
        }
        if (sqlHaving != null) {
            sql.append(sqlHaving);
        }
        if (sqlOrderBy != null) {
            sql.append(sqlOrderBy);
        }

        ret.sql = sql.toString();

        // Recorded so that usedFilterAndHaving shows which filters this rendering consumed.
        if (whereFilter != null) {
            this.usedFilterAndHaving.add(whereFilter);
        }

        if (havingFilter != null) {
            this.usedFilterAndHaving.add(havingFilter);
        }

        // Parameters are joined in this order: join ON filters, self-defined join SQL, language
        // filter, WHERE, HAVING. Reordering these calls would bind values to the wrong
        // placeholders.
        for (JoinTableInfo join : joinWithFilters) {
            // Parameters here come from the ON filters set on the join copies above, in the order
            // those joins were appended.
            ret.addParams(join.getJoinParameters());
        }

        for (Object[] ps : joinSQLParams) {
            ret.addParams(ps);
        }

        if (langAsMainQP != null) {
            ret.addParams(langAsMainQP.getParameters());
        }

        if (whereQP != null) {
            ret.addParams(whereQP.getParameters());
        }

        if (havingQP != null) {
            ret.addParams(havingQP.getParameters());
        }

        return ret;
    }

    /**
     * Returns lowercased physical table names: the root table when withMainEntity is set, entry,
     * extend and multi_lang joins only when their flag is set, and every other join type always.
     */
    public Set<String> getTables(boolean withMainEntity, boolean withMainEntityEntry,
                                 boolean withExtends, boolean withLang) {
        Set<String> tableNameSet = new HashSet<>(ctx.getJoinTableList().size() + 1);
        if (withMainEntity) {
            tableNameSet.add(entityType.getAlias().toLowerCase());
        }

        for (JoinTableInfo join : ctx.getJoinTableList()) {
            String joinTable = join.getTable().toLowerCase();
            switch (join.getJoinTableType()) {
                case entry:
                    if (withMainEntityEntry) {
                        tableNameSet.add(joinTable);
                    }
                    break;
                case extend:
                    if (withExtends) {
                        tableNameSet.add(joinTable);
                    }
                    break;
                case multi_lang:
                    if (withLang) {
                        tableNameSet.add(joinTable);
                    }
                    break;
                default:
                    tableNameSet.add(joinTable);
            }
        }
        return tableNameSet;
    }

    public IDataEntityType getDataEntityType() {
        return entityType;
    }

    /**
     * Aliases in select order, which matches the columns built by createQueryMeta.
     */
    public String[] getSelectFieldAlias() {
        String[] alias = new String[selectFields.length];
        for (int i = 0; i < alias.length; i++) {
            alias[i] = selectFields[i].getAlias();
        }
        return alias;
    }

    public PropertyField[] getSelectFields() {
        return selectFields;
    }

    public String getFullObjName() {
        return fullObjName;
    }

    public String getParentFK() {
        return parentFK;
    }

    @Override
    public String toString() {
        return this.fullObjName;
    }

    public DBRoute getDBRoute() {
        return dbRoute;
    }

    public void setDBRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public Set<DBConfig> getDBConfigSet() {
        return dbConfigSet;
    }

    public void setDBConfigSet(Set<DBConfig> dbConfigSet) {
        this.dbConfigSet = dbConfigSet;
    }

    /**
     * Returns the live set, so derived queries and callers share it.
     */
    Set<QFilter> usedFilterAndHaving() {
        return usedFilterAndHaving;
    }

    /**
     * Folds a sub-query into this one. It drops this query's inner field named like the
     * sub-object's parent join property and the sub-query's inner field named like its sub join
     * property, concatenates the remaining fields, and joins the two perform-join lists. The new
     * query uses this entity, route and the same shared maps. Flags combine with OR. Runtime info
     * is copied from the sub-query and then from this query, and because each copy clears
     * dbConfigSet first, only this query's configurations remain.
     */
    public SingleQuery optMerge(SingleQuery subBDQuery) {

        List<PropertyField> mergedFields = new ArrayList<>(
            this.selectFields.length + subBDQuery.selectFields.length);

        EntityItem ei = allCtx.getEntityItem(subBDQuery.getFullObjName());
        String fkName = ei.joinProperty.getParentJoinPropertyType().getName().toLowerCase();
        for (PropertyField field : this.selectFields) {
            // A field is dropped only when it is inner and its lowercased name equals fkName. A
            // non-inner field with that name is kept.
            if (!field.isInnerField() || !field.getName().toLowerCase().equals(fkName)) {
                mergedFields.add(field);
            }
        }

        String pkName = ei.joinProperty.getSubJoinPropertyType().getName().toLowerCase();
        for (PropertyField field : subBDQuery.selectFields) {
            if (!field.isInnerField() || !field.getName().toLowerCase().equals(pkName)) {
                mergedFields.add(field);
            }
        }

        PropertyField[] selectFields = mergedFields
            .toArray(new PropertyField[mergedFields.size()]);
        List<PropertyField> performJoinFieldList = new ArrayList<>();
        if (this.performJoinFieldList != null) {
            performJoinFieldList.addAll(this.performJoinFieldList);
        }
        if (subBDQuery.performJoinFieldList != null) {
            performJoinFieldList.addAll(subBDQuery.performJoinFieldList);
        }

        SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType,
            this.fullObjName, selectFields, performJoinFieldList, this.allJoinFilterMap,
            this.allFilterMap, allOrderByList, allGroupByList,
            this.allHavingFilterMap, this.top, this.allCtx,
            this.withUserOriginFilter || subBDQuery.withUserOriginFilter,
            this.orderByOnSQL || subBDQuery.orderByOnSQL);

        this.inheriteQueryRuntimeInfo(newQuery, subBDQuery);
        this.inheriteQueryRuntimeInfo(newQuery, this);

        return newQuery;
    }

    /**
     * Builds a new select list. When an added field matches an inner field already present, that
     * inner field's alias is changed in place, which also changes this query's array element; any
     * other added field is appended. Inner fields whose lowercased name is in the set of
     * removedInner names are then dropped.
     */
    public SingleQuery optMergeFields(List<PropertyField> added, List<PropertyField> removedInner) {
        List<PropertyField> append = new ArrayList<>();
        for (PropertyField addField : added) {
            boolean exists = false;
            for (PropertyField field : this.selectFields) {
                if (field.isInnerField()
                    && field.isSameWith(addField)) {
                    field.setAlias(addField.getAlias());
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                append.add(addField);
            }
        }

        int len = this.selectFields.length;
        int appendLen = append.size();
        PropertyField[] selectFields = new PropertyField[len + appendLen];
        System.arraycopy(this.selectFields, 0, selectFields, 0, len);
        for (int i = 0; i < appendLen; i++) {
            selectFields[len + i] = append.get(i);
        }


        if (removedInner.size() > 0) {
            Set<String> nameSet = new HashSet<>();
            for (PropertyField rm : removedInner) {
                nameSet.add(rm.getName());
            }
            List<PropertyField> selectFieldList = new ArrayList<>(selectFields.length);
            for (PropertyField field : selectFields) {
                if (!field.isInnerField() || !nameSet.contains(field.getName()
                    .toLowerCase() )) {
                    selectFieldList.add(field);
                }
            }
            // The array is replaced only when at least one field was removed.
            if (selectFieldList.size() != selectFields.length) {
                selectFields = selectFieldList.toArray(new PropertyField[selectFieldList.size()]);
            }
        }

        SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType,
            this.fullObjName, selectFields, performJoinFieldList, allJoinFilterMap, this.allFilterMap,
            this.allOrderByList, this.allGroupByList, this.allHavingFilterMap, this.top, this.allCtx,
            this.withUserOriginFilter, this.orderByOnSQL);

        this.inheriteQueryRuntimeInfo(newQuery, this);

        return newQuery;
    }

    /**
     * Replaces the root object's WHERE filter in the shared map, which every query sharing that
     * map sees, then builds a new query that renders with it.
     */
    public SingleQuery optResetFilter(QFilter filter) {
        this.allFilterMap.put(this.fullObjName, filter);

        SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType,
            this.fullObjName, selectFields, performJoinFieldList, allJoinFilterMap, this.allFilterMap,
            this.allOrderByList, this.allGroupByList, this.allHavingFilterMap, this.top, this.allCtx,
            this.withUserOriginFilter, this.orderByOnSQL);

        this.inheriteQueryRuntimeInfo(newQuery, this);

        return newQuery;
    }

    /**
     * Unions the used filters and the owned filter objects, ORs the two flags, and replaces the
     * target's dbConfigSet contents with the source's, creating the set if it is absent. When this
     * is called more than once, the last source decides the configurations.
     */
    private void inheriteQueryRuntimeInfo(SingleQuery query, SingleQuery inheriteFrom) {
        query.usedFilterAndHaving.addAll(inheriteFrom.usedFilterAndHaving);
        query.curFilterObjSet.addAll(inheriteFrom.curFilterObjSet);
        query.withUserOriginFilter = query.withUserOriginFilter || inheriteFrom.withUserOriginFilter;
        query.orderByOnSQL = query.orderByOnSQL || inheriteFrom.orderByOnSQL;

        if (query.dbConfigSet == null) {
            query.dbConfigSet = new HashSet<>();
        } else {
            query.dbConfigSet.clear();
        }
        if (inheriteFrom.dbConfigSet != null) {
            query.dbConfigSet.addAll(inheriteFrom.dbConfigSet);
        }
    }

    /**
     * Builds a new query from the same inputs, so its SQL reflects the current contents of the
     * shared maps and lists.
     */
    public SingleQuery optRebuild() {
        SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType, this.fullObjName,
            this.selectFields, this.performJoinFieldList, this.allJoinFilterMap, this.allFilterMap,
            this.allOrderByList, this.allGroupByList, this.allHavingFilterMap, this.top, this.allCtx,
            this.withUserOriginFilter, this.orderByOnSQL);

        this.inheriteQueryRuntimeInfo(newQuery, this);

        return newQuery;
    }
    
    /**
     * Uses the same inputs, except that the select list is a single count(1) aliased c, parsed
     * against this entity's name. Order-by, group-by and top are kept unchanged.
     */
    public SingleQuery optRebuildForCount() {
        String s = "count(1) c";
        List<PropertyField> list = SelectFields.parseFrom(s).createPropertyFields(this.getDataEntityType().getName());
        PropertyField[] selectFieldsForCount = list.toArray(new PropertyField[list.size()]);
        SingleQuery newQuery = new SingleQuery(this.dbRoute, this.parentFK, this.entityType, this.fullObjName,
            selectFieldsForCount, this.performJoinFieldList, this.allJoinFilterMap, this.allFilterMap,
            this.allOrderByList, this.allGroupByList, this.allHavingFilterMap, this.top, this.allCtx,
            this.withUserOriginFilter, this.orderByOnSQL);

        this.inheriteQueryRuntimeInfo(newQuery, this);

        return newQuery;
    }
}
