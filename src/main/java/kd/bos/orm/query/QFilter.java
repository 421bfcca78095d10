/*
 * Builds SQL where conditions as a tree: each QFilter node holds a property, a comparison
 * operator, a value and an expressValue flag, plus an ordered list of nests that link child
 * filters by AND or OR. Static builders and the constructors create nodes, and and/or append
 * children, provided every node in the chain has the same joinEntityPath. toQParameter walks the
 * tree recursively and returns SQL text with ? placeholders and a matching parameter list. While
 * doing so it registers the parsed property fields in the QContext and caches them in transient
 * members. Java serialization is routed through QFilterSerializer, which stores the tree as nested
 * JSON lists; recombine and trans restructure an existing tree.
 */
package kd.bos.orm.query;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IJoinProperty;
import kd.bos.exception.KDExceptionKit;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;

/**
 * ORM where条件。由属性(property)、比较符(cp)、值(value)以及值是否为表达式(expressValue)组成，
 * 可通过and、or与其他条件组成复合条件。
 */
public class QFilter implements QCP, java.io.Serializable
{
    private static final long serialVersionUID = -7194347055529047190L;
    private String property;
    private String cp;
    /**
     * When expressValue is true this holds a property expression for the right-hand side; for
     * joinSQL filters it holds the Object[] of SQL parameters.
     */
    private Object value; // 真实值，或属性。
    private boolean expressValue;
    /**
     * Nests are applied left to right, and each one wraps everything before it in parentheses, so
     * order decides grouping.
     */
    private List<QFilterNest> nests = new LinkedList<>();
    /**
     * A joinEntityPath that starts with this prefix marks a raw-SQL join; getJoinEntityPath strips
     * it again before returning.
     */
    private static final String joinSQLEntityPathPrefix = "_JOINSQL_";
    // 连接类型属性标志
    private String joinEntityPath;
    /**
     * Only join() sets this to true; every other builder leaves it false, so getJoinHint reports
     * LEFT.
     */
    private boolean innerJoin;

    // 自定义参数。
    private transient QParameter selfDefinedQParameter = null;
    /**
     * These caches are filled by parsePropertyField during _toQParameter. Being transient, they
     * start out null after deserialization until toQParameter runs again.
     */
    private transient PropertyField parsedProperty;
    private transient PropertyField parsedExpressValue;
    private transient List<PropertyField> parsedPropertyFields;
    private static final String exp_eq = "1=1";
    private static final String exp_ne = "1!=1";

    /**
     * The expression is parsed by the private constructor. That constructor throws
     * IllegalArgumentException when the number of params differs from the number of placeholders
     * the expression uses.
     */
    public static QFilter of(String exp, Object... params)
    {
        return new QFilter(exp, params);
    }

    public static QFilter join(String property, String joinEntityProperty, QFilter filter)
    {
        // expressValue true makes joinEntityProperty the right-hand side as a property expression
        // rather than a bound parameter.
        QFilter joinFilter = new QFilter(property, "=", joinEntityProperty, true); // 表达式属性
        // The join path is the text before the last dot, e.g. "x.y.id" gives "x.y". A
        // joinEntityProperty with no dot makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        String joinEntityPath = joinEntityProperty.substring(0, joinEntityProperty.lastIndexOf('.'));
        joinFilter.setJoinEntityPath(joinEntityPath);
        joinFilter.innerJoin = true; // 默认使用inner join
        // The extra filter must carry the same path before and() is called, because addNest
        // rejects children whose joinEntityPath differs.
        if (filter != null)
            filter.setJoinEntityPath(joinEntityPath);

        return filter == null ? joinFilter : joinFilter.and(filter);
    }

    public static QFilter join(String property, String joinEntityProperty)
    {
        return join(property, joinEntityProperty, null);
    }

    /**
     * 构造以SQL片段作为join条件的QFilter。
     *
     * @param joinEntity 被连接的实体
     * @param joinSQL 连接条件SQL
     * @param params SQL参数
     * @return QFilter
     */
    public static QFilter joinSQL(String joinEntity, String joinSQL, Object[] params)
    {
        // Fields are set directly instead of going through the public constructor, so the SQL
        // fragment in property skips the non-empty and no-space checks in __setProperty.
        QFilter filter = new QFilter();
        filter.property = joinSQL;
        filter.cp = "=";
        filter.value = params;
        filter.expressValue = true; // 表达式属性
        // The prefix lets isJoinSQLFilter recognise this node, and that makes _toQParameter skip
        // parsing the property as a field.
        filter.setJoinEntityPath(joinSQLEntityPathPrefix + joinEntity);
        return filter;
    }

    public static QFilter ftlike(String value, String... properties)
    {
       // The single value is wrapped in a one-element array so all full-text forms share the
       // array-based QMatches methods.
       return QMatches.ftlike(new String[] {value}, properties);
    }

    public static QFilter ftlike(String[] values, String... properties)
    {
       return QMatches.ftlike(values, properties);
    }
    
    public static QFilter ftlikeMultiValue(String value, String... properties)
    {
       return QMatches.ftlikeMultiValue(new String[] {value}, properties);
    }

    public static QFilter ftlikeMultiValue(String[] values, String... properties)
    {
       return QMatches.ftlikeMultiValue(values, properties);
    }

    /**
     * @deprecated 请使用 {@link #ftlike(String, String...)}
     */
    @Deprecated
    public static QFilter match(String value, String... properties)
    {
       return QMatches.ftlike(new String[] {value}, properties);
    }

    /**
     * @deprecated 请使用 {@link #ftlike(String[], String...)}
     */
    @Deprecated
    public static QFilter match(String[] values, String... properties)
    {
       return QMatches.ftlike(values, properties);
    }
    
    /**
     * @deprecated 请使用 {@link #ftlikeMultiValue(String, String...)}
     */
    @Deprecated
    public static QFilter matchMultiValue(String value, String... properties)
    {
        return QMatches.ftlikeMultiValue(new String[] { value }, properties);
    }
    
    /**
     * @deprecated 请使用 {@link #ftlikeMultiValue(String[], String...)}
     */
    @Deprecated
    public static QFilter matchMultiValue(String[] values, String... properties)
    {
        return QMatches.ftlikeMultiValue(values, properties);
    }

    public static QFilter like(String property, String value)
    {
        // The value goes through QMatches.escapeWildcard before appendWildcard; likeUnEscape below
        // skips only the escaping step.
        return new QFilter(property, "like", QMatches.appendWildcard(QMatches.escapeWildcard(value)));
    }

    /**
     * 不转义输入字符的like操作
     */
    public static QFilter likeUnEscape(String property, String value)
    {
        return new QFilter(property, "like", QMatches.appendWildcard(value));
    }

    public static QFilter notLike(String property, String value)
    {
        return new QFilter(property, "not like", QMatches.appendWildcard(QMatches.escapeWildcard(value)));
    }

    public static QFilter notLikeUnEscape(String property, String value)
    {
        return new QFilter(property, "not like", QMatches.appendWildcard(value));
    }

    /**
     * 判断引用实体是否存在（引用字段 != 空值）。
     * 
     * @param refEntityPKProperty -- 引用字段
     * @return
     */
    public static QFilter exists(String refEntityPKProperty)
    {
        // QEmptyValue.value is a marker. _toQParameter replaces it with 0, 0L or "" according to
        // the primary key's Java type, and throws if the property is not a primary key.
        return new QFilter(refEntityPKProperty, "!=", QEmptyValue.value);
    }

    /**
     * 判断引用实体是否不存在（引用字段 = 空值）。
     * 
     * @param refEntityPKProperty -- 引用字段
     * @return
     */
    public static QFilter notExists(String refEntityPKProperty)
    {
        return new QFilter(refEntityPKProperty, "=", QEmptyValue.value);
    }

    public static QFilter isNull(String property)
    {
        // The value is null because the "is null" branch of _toQParameter appends no placeholder
        // and no parameter.
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property)
    {
        return new QFilter(property, "is not null", null);
    }

    /**
     * Use of(exp, params) instead.
     * 
     * @see #of(String, Object...)
     */
    @Deprecated
    public static QFilter parse(String exp, Object... params)
    {
        return of(exp, params);
    }

    /**
     * Use QFilter.and instead.
     * @see #and(QFilter)
     */
    @Deprecated
    public static QFilter and(QFilter f1, QFilter f2)
    {
        return f1.and(f2);
    }

    /**
     * Use QFilter.or instead.
     * @see #or(QFilter)
     */
    @Deprecated
    public static QFilter or(QFilter f1, QFilter f2)
    {
        return f1.or(f2);
    }

    private QFilter()
    {
    }

    private QFilter(String exp, Object[] params)
    {
        // The parsed root is a separate object; its fields and nest list are adopted below, so
        // this instance becomes the root.
        WhereQFilters wf = WhereQFilters.parseFrom(exp);
        QFilter root = wf.createQFilter(params);
        
        // A null params array counts as zero parameters, so of("a = 1") with no arguments passes
        // the count check.
        int pcount = (params == null ? 0 : params.length);
        if (pcount != wf.usedParamCount())
            throw new IllegalArgumentException("参数个数不匹配: " + exp);
        property = root.property;
        cp = root.cp;
        value = root.value;
        expressValue = root.expressValue;
        nests = root.nests;
        // Nests are re-parented so that QFilterNest.remove() edits this instance's list rather
        // than the discarded root's.
        for (QFilterNest nest : nests)
            nest.parent = this;
    }

    public QFilter(String property, String cp, Object value)
    {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean expressValue)
    {

        // 条件属性不能为空。
        this.expressValue = expressValue;
        __setProperty(property);
        // setCP throws a RuntimeException for an operator that isCP does not accept.
        setCP(cp);
        this.value = value;
    }

    public QFilter or(QFilter p)
    {
        return addNest(p, QFilterNest.or);
    }

    public QFilter or(String property, String cp, Object value)
    {
        return or(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter p)
    {
        return addNest(p, QFilterNest.and);
    }

    /**
     * Returns this rather than a new node, so and/or mutate the receiver, and chained calls all
     * hang nests off the first filter.
     */
    private QFilter addNest(QFilter p, String op)
    {
        // A null child is ignored and the receiver is returned unchanged.
        if (p == null)
            return this;
        // Two null paths compare equal, so ordinary non-join filters always combine. A join filter
        // cannot be mixed with a filter whose path differs or is null.
        if (!Objects.equals(p.joinEntityPath, this.joinEntityPath)) // Objects.equals(null, null) => true
            throw new IllegalArgumentException("作用于不同的对象的join条件不可在一条QFilter链上: " + op + " " + p);
        nests.add(new QFilterNest(op, p, this));
        // The paths are already equal here, so this call re-propagates the path down through p's
        // own nests.
        p.setJoinEntityPath(this.joinEntityPath);
        return this;
    }

    public QFilter and(String property, String cp, Object value)
    {
        return and(new QFilter(property, cp, value));
    }

    /**
     * 
     * Mask-current filter，make it look like 1=1.
     * 
     */
    public void maskCurrent()
    {
        // Turns this node into 1 = 1 with 1 as a bound value. Its nests stay attached, and the
        // parse caches are cleared so the next toQParameter parses again.
        this.expressValue = false;
        this.property = "1";
        this.value = 1;
        this.cp = "=";
        this.selfDefinedQParameter = null;
        this.parsedProperty = null;
        this.parsedExpressValue = null;
        this.parsedPropertyFields = null;
    }

    /**
     * 复制此条件，包括其nests。
     *
     * @return
     */
    public QFilter copy()
    {
        return copy(true);
    }

    /**
     * With withNest true, children are copied recursively and re-attached through and/or, so the
     * copy gets its own nest list and nodes. The transient caches are shared by reference.
     */
    private QFilter copy(boolean withNest)
    {
        QFilter filter = new QFilter();
        filter.property = this.property;
        filter.cp = this.cp;
        filter.value = this.value;
        filter.expressValue = this.expressValue;
        filter.joinEntityPath = this.joinEntityPath;
        filter.innerJoin = this.innerJoin;

        if (withNest)
        {
            for (QFilterNest nest : getNests(false))
            {
                // and/or return the receiver, so this reassignment keeps the same copy and only
                // appends a nest.
                if (nest.isAnd())
                    filter = filter.and(nest.filter.copy());
                else
                    filter = filter.or(nest.filter.copy());
            }
        }

        filter.selfDefinedQParameter = this.selfDefinedQParameter;
        filter.parsedPropertyFields = this.parsedPropertyFields;
        filter.parsedProperty = this.parsedProperty;
        filter.parsedExpressValue = this.parsedExpressValue;

        return filter;
    }

    /**
     * Adopts f's nest list itself rather than a copy, then re-parents each nest so remove() works
     * on this object.
     */
    private void remoldFromSerializedObject(QFilter f)
    {
        this.property = f.property;
        this.cp = f.cp;
        this.value = f.value;
        this.expressValue = f.expressValue;
        this.joinEntityPath = f.joinEntityPath;
        this.innerJoin = f.innerJoin;
        this.nests = f.nests;
        for (QFilterNest nest : f.getNests(false))
            nest.parent = this;
        this.selfDefinedQParameter = f.selfDefinedQParameter;
        this.parsedPropertyFields = f.parsedPropertyFields;
        this.parsedProperty = f.parsedProperty;
        this.parsedExpressValue = f.parsedExpressValue;
    }

    /**
     * 将此条件链拆分为多个以AND关系并列的QFilter。
     * 遇到OR时，之前已拆分出的条件会先合并，再与OR的条件组成一个整体。
     *
     * @return
     */
    public QFilter[] recombine()
    {
        // Each element is a group of filters that are ANDed together; the first group is this node
        // without its nests.
        List<QFilter[]> list = new ArrayList<>(1 + nests.size());
        list.add(new QFilter[] { copy(false) });
        for (int i = 0; i < nests.size(); i++)
        {
            QFilterNest nest = nests.get(i);
            // An AND child contributes its own recombined pieces as a new group, so nested ANDs
            // are flattened.
            if (nest.isAnd())
                list.add(nest.filter.recombine());
            else
            {
                // Complete previous nests.
                QFilter before = null;
                // On OR, every piece collected so far is ANDed onto the first one, and the OR
                // child is joined to it. Example: a with nests [AND b, OR c, AND d] gives [(a AND
                // b) OR c, d].
                for (QFilter[] befores : list)
                {
                    for (QFilter each : befores)
                    {
                        if (before == null)
                            before = each;
                        else
                            before.and(each);
                    }
                }
                
                list.clear();
                // After an OR the list holds one combined filter, so later AND children start new
                // groups after it.
                list.add(new QFilter[] { before.or(nest.filter) });
            }
        }

        // With no split points the single group is returned as it is, e.g. [a'] for a filter with
        // no AND children.
        if (list.size() == 1)
            return list.get(0);

        List<QFilter> ret = new ArrayList<>(list.size() + 1);
        for (QFilter[] fs : list)
        {
            for (QFilter f : fs)
                ret.add(f);
        }

        return ret.toArray(new QFilter[ret.size()]);
    }

    /**
     * 返回nests。
     *
     * @param recursive
     *            是否以递归方式返回所有nests。
     * @return
     */
    public List<QFilterNest> getNests(boolean recursive)
    {
        // Recursive mode lists nests in pre-order: each nest comes first, followed by all nests
        // beneath its child filter.
        if (recursive)
        {
            List<QFilterNest> ret = new LinkedList<>();
            for (QFilterNest nest : nests)
            {
                ret.add(nest);
                ret.addAll(nest.getFilter().getNests(true));
            }
            return ret;
        }
        else
            return new LinkedList<>(nests);
    }

    @Deprecated
    public void setProperty(String property)
    {
        __setProperty(property);
    }

    /**
     * 设置条件属性，供内部使用。
     * 
     * @param property
     */
    public void __setProperty(String property)
    {
        // Null or blank input becomes "" and throws. Surrounding spaces are trimmed, so " name "
        // is stored as "name".
        this.property = property == null ? "" : property.trim();
        if (this.property.length() == 0)
            throw new IllegalArgumentException("条件属性不能为空。 ");
        // An inner space is rejected only for plain properties, e.g. "a b" throws unless
        // expressValue is true.
        if (!expressValue)
        {
            if (this.property.indexOf(' ') != -1)
                throw new IllegalArgumentException("条件属性不正确: " + this.property);
        }
    }

    /**
     * 设置条件值，供内部使用。
     * 
     * @param value
     */
    public void __setValue(Object value)
    {
        this.value = value;
    }

    public String getProperty()
    {
        return property;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isExpressValue()
    {
        return expressValue;
    }

    private void setCP(String cp)
    {
        // The trimmed operator is stored; the isCP check below decides whether it is accepted.
        this.cp = cp == null ? "" : cp.trim();
        if (!isCP(cp))
            throw new RuntimeException("条件比较符不正确: " + cp);
    }

    public String getCP()
    {
        return cp;
    }

    public String getJoinEntityPath()
    {
        // For raw-SQL joins the marker prefix is removed, so a stored "_JOINSQL_t" is returned as
        // "t".
        return isJoinSQLFilter() ? this.joinEntityPath.substring(joinSQLEntityPathPrefix.length()) : this.joinEntityPath;
    }

    /**
     * 连接方式：true：inner join, false：left join
     * 
     * @return
     */
    public ORMHint.JoinHint getJoinHint()
    {
        return innerJoin ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.LEFT;
    }

    public boolean isJoinFilter()
    {
        // Any non-empty path makes this a join filter, including the prefixed raw-SQL form.
        return this.joinEntityPath != null && this.joinEntityPath.length() > 0;
    }

    public boolean isJoinSQLFilter()
    {
        return this.joinEntityPath != null && this.joinEntityPath.startsWith(joinSQLEntityPathPrefix);
    }

    public void setJoinEntityPath(String joinEntityPath)
    {
        // The path is trimmed and pushed down through every nest, so a whole chain always shares
        // one path.
        this.joinEntityPath = joinEntityPath == null ? null : joinEntityPath.trim();
        for (QFilterNest nest : nests)
            nest.filter.setJoinEntityPath(this.joinEntityPath);
    }

    public QParameter toQParameter(QContext ctx)
    {
        // The root object name is the text before the first dot of the main entity's full object
        // name, e.g. "a.b.c" gives "a"; with no dot the whole name is used.
        String fullObjectName = ctx.getMainEntityItem().getFullObjectName();
        int dot = fullObjectName.indexOf('.');
        String rootObjName;
        if (dot == -1)
            rootObjName = fullObjectName;
        else
            rootObjName = fullObjectName.substring(0, dot);

        return _toQParameter(ctx, rootObjName);
    }

    /**
     * The branches are tried in order: custom parameter, full-text, expression value, in/not in,
     * null tests, then other operators. Nests are appended afterwards. parsedPropertyFields is
     * reset on every call.
     */
    private QParameter _toQParameter(QContext ctx, String rootObjName)
    {
        parsedPropertyFields = new ArrayList<PropertyField>();
        String fp = null;
        PropertyExpressInfo pei = null;
        // Raw-SQL join filters keep pei null because their property is SQL text, not a field path.
        if (!isJoinSQLFilter())
            pei = _getPropertyString(ctx, rootObjName, this.property);
        String lcp = cp.toLowerCase();
        List<Object> params = new LinkedList<>(); // QParameter参数集合
        StringBuilder s = new StringBuilder();
        
        // A custom parameter replaces all built SQL for this node, but nests are still appended
        // below.
        if (selfDefinedQParameter != null)
        {
            selfDefinedQParameter.setQContext(ctx);
            s.append(selfDefinedQParameter.getSql());
            params.addAll(Arrays.asList(selfDefinedQParameter.getParameters()));
        }
        else if (lcp.equals("ftlike") || lcp.equals("match")) // 全文匹配，转换为匹配的表达式
        {
            QParameter matchQP;
            if (selfDefinedQParameter == null)
            {
                // The full-text result is stored in selfDefinedQParameter, so later calls take the
                // first branch instead of rebuilding it.
                matchQP = QMatches.toQParameter(ctx, rootObjName, pei, this);
                selfDefinedQParameter = matchQP;
            }
            else
                matchQP = selfDefinedQParameter;
            
            // A match across several properties produces OR-joined SQL, which is parenthesised so
            // that surrounding AND nests do not split it.
            if (QMatches.isMultiPropertiesMatch(this))
            {
                // "((a like 'x') or (b like 'x'))";
                s.append('(').append(matchQP.getSql()).append(')');
            }
            else
            {
                s.append(matchQP.getSql());
            }

            params.addAll(Arrays.asList(matchQP.getParameters()));
        }
        else if (expressValue)
        {
            // 条件值为表达式
            s.append(pei);

            s.append(' ').append(cp).append(' ');

            PropertyField pf = parsePropertyField(ctx, rootObjName, String.valueOf(value), false);
            // If the value cannot be resolved as a field, its raw text is emitted behind a "#"
            // marker.
            if (pf == null)
                s.append("#" + this.value);
            else
                s.append(pf.toSelectField(false, ctx));
        }
        else if (lcp.equals("in") || lcp.equals("not in"))
        {
            // A QParameter value is used as a subquery: its SQL is parenthesised and its
            // parameters are appended in order.
            if (value instanceof QParameter) // 封装了子查询表达式
            {
                s.append(pei);
                s.append(' ').append(cp).append(' ');
                s.append("(" + ((QParameter)this.value).getSql() + ")");
                for (Object v : ((QParameter)this.value).getParameters())
                    params.add(v);
            }
            else
            {
				// getInQParameter turns the value into placeholder SQL plus parameters; null means
				// there is nothing to match.
				QParameter inQP = QFilterUtil.getInQParameter(this.value);
				if (inQP != null)
                {
					fp = String.valueOf(pei);
					// A single placeholder is emitted as an equality, e.g. in [5] becomes "f=?".
					if ("?".equals(inQP.getSql()))
                    {
						// 单个参数：in -> =，not in -> !=
                        String ecp = lcp.equals("in") ? "=" : "!=";
						s.append(fp).append(ecp).append('?');
					}
                    else if (HugeInConfig.isEnableOpt() && HugeInConfig.getOptType() == HugeInConfig.OptType.split_in && inQP.getParameters().length > HugeInConfig.inThreshold())
                    {
						// 参数超过阈值时，拆分为多个in条件
						int N = inQP.getParameters().length;
                        int SIZE = HugeInConfig.inThreshold();
						int MOD_VALUE = N % SIZE;

						// Example: N = 2500 with SIZE = 1000 gives MOD_VALUE = 500 and round = 3,
						// so the output is "(f in (1000 ?) OR f in (1000 ?) OR f in (500 ?))".
						int round = N / SIZE + (MOD_VALUE == 0 ? 0 : 1);
						s.append('(');
						// in lists are ORed because a value may match any chunk; not in lists are
						// ANDed because a value must be absent from every chunk.
						String and_or = lcp.equals("in") ? " OR " : " AND ";

						for (int r = 0; r < round; r++)
                        {
							if (r > 0)
								s.append(and_or);

							s.append(fp).append(' ').append(cp).append(' ');
                            int count = SIZE;
							// Only the last round shrinks, and only when N is not an exact
							// multiple of SIZE.
							if (r == round - 1 && MOD_VALUE != 0)
								count = MOD_VALUE;

							s.append('(' + QFilterUtil.multiParamsSQL(count) + ')');
						}
						s.append(')');
					}
                    else
                    {
                        s.append(fp).append(' ').append(cp).append(' ');
                        s.append("(" + inQP.getSql() + ")");
                    }

					// All values are appended in their original order whichever SQL shape was
					// chosen, so placeholder and parameter counts match.
					for (Object value : inQP.getParameters())
						params.add(value);
				}
                else
                {
					// 值为空：in 恒为假，not in 恒为真
					if (lcp.equals("in"))
                        s.append("1!=1");
					else
						s.append("1=1");
				}
            }
        }
        else if (lcp.equals("is null"))
        {
            s.append(pei).append(" is null");
        }
        else if (lcp.equals("is not null"))
        {
            s.append(pei).append(" is not null");
        }
        else
        {
            // An unresolved property yields the always-true 2=2 and no parameter, after signalling
            // MergeDBBeacon.
            if (pei == null)
            {
                // 属性无法解析时，生成恒真条件
                MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
                s.append("2=2");
            }
            else
            {
                s.append(pei);
                s.append(' ').append(cp).append(' ');

                if (value instanceof QParameter) // like、=等可封装了子查询表达式
                {
                    s.append("(" + ((QParameter)this.value).getSql() + ")");
                    for (Object v : ((QParameter)this.value).getParameters())
                        params.add(v);
                }
                else
                {
                    s.append('?');

                    // Example: a Long primary key yields 0L, an int key yields 0, and any other
                    // key type yields "".
                    if (value == QEmptyValue.value)
                    {
                        // 空值只能作用于实体主键，按主键类型取对应的空值
                        IDataEntityProperty type = pei.field.getPropertyItem().getPropertyType();
                        // The marker is accepted only on the entity's own primary key property;
                        // any other property throws.
                        if (type.getParent().getPrimaryKey() != type)
                            throw new IllegalArgumentException(type.getName() + "不是实体主键。");

                        Class<?> cls = type.getPropertyType();
                        if (cls == int.class || cls == Integer.class)
                            params.add(0);
                        else if (cls == long.class || cls == Long.class)
                            params.add(0L);
                        else
                            params.add("");
                    }
                    else
                    {
                        params.add(value);
                    }
                }
            }
        }
        
        // Counts only this node's parameters, before any nest adds its own. It stays zero when the
        // value is a subquery, so those parameters are never remapped below.
        int ownParamCount = value instanceof QParameter ? 0 : params.size();
        for (QFilterNest nest : nests)
        {
            // Each nest wraps the text built so far. Example: a with nests [AND b, OR c] gives
            // "((a AND b) OR c)", strictly left to right.
            s.insert(0, '(');
            s.append(' ').append(nest.op).append(' ');
            // Nested filters are converted recursively with the same root name, and their
            // parameters follow this node's parameters in order.
            QParameter nestQP = nest.filter._toQParameter(ctx, rootObjName);
            s.append(nestQP.getSql().trim());
            for (Object value : nestQP.getParameters())
                params.add(value);
            s.append(')');
        }
        
        // When the field's property is an IJoinProperty that does not point at a primary key, the
        // values given here are treated as keys and swapped for the joined property's values.
        if (pei != null)
        {
            // 关联属性不是主键时，按主键查出关联属性的值作为参数
            IDataEntityProperty jp = pei.field.getPeropertyType();
            if (jp instanceof IJoinProperty)
            {
                IDataEntityProperty joinProperty = ((IJoinProperty)jp).getJoinProperty();
                if (joinProperty != joinProperty.getParent().getPrimaryKey() && ownParamCount > 0)
                {
                    Object[] propertyValues = QMatches.queryPropertyValueByPKs(joinProperty.getParent().getName(), joinProperty.getName(), params.subList(0, ownParamCount).toArray(), ctx);
                    // Only this node's leading parameters are replaced in place, so nest
                    // parameters keep their positions after them.
                    params.subList(0, ownParamCount).clear();
                    params.addAll(0, Arrays.asList(propertyValues));
                }
            }                
        }
        
        QParameter qp = new QParameter(s.toString(), params.toArray());
        qp.setQContext(ctx);
        return qp;
    }

    /**
     * Returns null when the property cannot be parsed, after signalling MergeDBBeacon, and the
     * callers fall back to their null handling.
     */
    private PropertyExpressInfo _getPropertyString(QContext ctx, String rootObjName, String property)
    {
        PropertyField pf = parsePropertyField(ctx, rootObjName, property, true);
        if (pf == null)
        {
            MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();
            return null;
        }

        return new PropertyExpressInfo(pf.toSelectField(false, ctx), pf);
    }

    /**
     * 解析属性表达式，并登记到查询上下文。
     *
     * @param ctx
     * @param rootObjName
     * @param express
     * @param property 是否为条件属性（否则为条件值表达式）
     * @return
     */
    private PropertyField parsePropertyField(QContext ctx, String rootObjName, String express, boolean property)
    {
        // Only the first field parsed from the expression is used. It is cached as the property or
        // as the value expression, depending on the flag.
        PropertyField pf = SelectFields.parseFrom(express).createPropertyFields(rootObjName).get(0);
        if (property)
            parsedProperty = pf;
        else
            parsedExpressValue = pf;
        // ctx.putPerformJoinField gets this filter only when it is a join filter. The third
        // argument is the value text for the property side, and the property, prefixed with the
        // root name for joins, for the value side. The field returned by the context is what this
        // method returns.
        PropertyField ret = ctx.putPerformJoinField(pf, isJoinFilter() ? this : null, property ? String.valueOf(value) : isJoinFilter() ? rootObjName + "." + this.property : this.property);
        // An expression without segments registers a single field. A segmented one registers every
        // full property name under rootObjName instead.
        if (pf.getPropertySegExpress() == null)
        {
            ctx.putPerformJoinField(pf);
            parsedPropertyFields.add(pf);
        }
        else
        {
            // 多种属性表达式
            for (String p : pf.getPropertySegExpress().getFullPropertyNames())
            {
                PropertyField epf = new PropertyField(rootObjName + '.' + p);
                ctx.putPerformJoinField(epf);
                parsedPropertyFields.add(epf);
            }
        }
        return ret;
    }

    public PropertyField __getParsedProperty(QContext ctx)
    {
        // Parsing happens lazily: the first call runs a full toQParameter, which fills all the
        // parse caches in one pass.
        if (parsedProperty == null)
            toQParameter(ctx);
        return parsedProperty;
    }

    public PropertyField __getParsedExpressValue(QContext ctx)
    {
        if (parsedProperty == null)
            toQParameter(ctx);
        return parsedExpressValue;
    }

    public List<PropertyField> __getParsedPropertyFields()
    {
        // An empty list is returned when no conversion has run yet.
        return parsedPropertyFields == null ? Collections.emptyList() : parsedPropertyFields;
    }

    /**
     * Links a child filter to the filter whose nests list holds it. op is "AND" or "OR", and
     * parent is needed by remove().
     */
    public static class QFilterNest implements java.io.Serializable
    {
        private static final long serialVersionUID = -4247197451967531145L;
        private static final String and = "AND";
        private static final String or = "OR";
        String op;
        QFilter filter;
        QFilter parent;

        private QFilterNest()
        {
        }

        QFilterNest(String op, QFilter filter, QFilter parent)
        {
            this.op = op;
            this.filter = filter;
            this.parent = parent;
        }

        public QFilter getFilter()
        {
            return filter;
        }

        public QFilter getParent()
        {
            return parent;
        }

        /**
         * 从链中删除此条件。
         */
        public void remove()
        {
            // Relies on parent being set; the package constructor, the private QFilter
            // constructor, remoldFromSerializedObject and parseQFilterNest all set it.
            parent.nests.remove(this);
        }

        /**
         * 屏蔽掉此条件，代之以1=1(AND)或1!=1(OR)来保证nest结构表达式的正确性。
         */
        public void maskCurrent()
        {
            // The replacement is neutral for its connective: "x AND 1=1" equals x and "x OR 1!=1"
            // equals x. The child's own nests are kept.
            filter.expressValue = false;
            filter.property = "1";
            filter.value = 1;
            filter.cp = (isAnd() ? "=" : "!=");
            filter.selfDefinedQParameter = null;
        }

        @Override
        public String toString()
        {
            return op + ' ' + filter.toString();
        }

        public boolean isAnd()
        {
            // Compares against the exact "AND" constant, so any other op text counts as OR.
            return QFilterNest.and.equals(op);
        }
    }

    /**
     * Pairs the SQL text of a parsed property with its field; toString returns the text so that
     * StringBuilder.append(pei) emits it.
     */
    class PropertyExpressInfo
    {
        String express; // 表达式串
        PropertyField field; // 字段

        PropertyExpressInfo(String express, PropertyField field)
        {
            this.express = express;
            this.field = field;
        }

        public String toString()
        {
            return express;
        }
    }

    /**
     * 返回只含此条件的数组。
     * 
     * @return
     */
    public QFilter[] toArray()
    {
        return new QFilter[] { this };
    }

    /**
     * Gives a readable form rather than SQL. A raw-SQL join prints only its fragment, and an
     * expression value follows the operator with no space, e.g. "a =b.c".
     */
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        if (isJoinSQLFilter())
        {
            s.append(this.property);
        }
        else
        {
            s.append(this.property + ' ' + this.cp);
            if (this.expressValue)
            {
                s.append(String.valueOf(this.value));
            }
            else
            {
                String lcp = cp.toLowerCase();
                // Null tests print no value after the operator.
                if (lcp.equals("is null") || lcp.equals("is not null"))
                    ;
                else if (lcp.equals("in") || lcp.equals("not in"))
                    s.append(" (" + QFilterUtil.parametertoString(value) + ')');
                else
                    s.append(' ' + QFilterUtil.parametertoString(value));
            }
        }

        for (QFilterNest nest : this.nests)
        {
            // Nests are grouped exactly as in _toQParameter, so printed parentheses match the
            // generated SQL.
            s.insert(0, '(');
            s.append(' ').append(nest.op).append(' ');
            s.append(nest.getFilter().toString());
            s.append(')');
        }
        return s.toString();
    }

    // ====================== 序列化 ==========================
    private String toSerializedString0()
    {
        // Writes the whole object with Java serialization and Base64; checked exceptions are
        // rethrown through KDExceptionKit.
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(out);
            os.writeObject(this);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
        catch (Exception e)
        {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * 将自身序列化为字符串。
     * 
     * @return
     */
    public String toSerializedString()
    {
        // Produces the compact list-based form from QFilterSerializer; writeObject embeds this
        // string.
        return QFilterSerializer.encodeQFilter(this);
    }

    private static QFilter fromSerializedString0(String s)
    {
        try
        {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode(s));
            ObjectInputStream is = new ObjectInputStream(in);
            return (QFilter)is.readObject();
        }
        catch (Exception e)
        {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * 从序列化字符串还原QFilter。
     * 
     * @param s
     * @return
     */
    public static QFilter fromSerializedString(String s)
    {
        return QFilterSerializer.decodeQFilter(s);
    }

    /**
     * Each node becomes [property, operator code, value type ordinal, encoded value, expressValue
     * 0/1, joinEntityPath, innerJoin 0/1, nest lists...], and each nest becomes [1 for AND or 0,
     * child list].
     */
    private static class QFilterSerializer implements Serializable
    {

        private static final long serialVersionUID = -7696874631062903504L;

        static String encodeQFilter(QFilter filter)
        {
            // The JSON text is itself encoded as an OtherObject, so the result is the Base64 of
            // the Java-serialized String.
            String json = JSON.toJSONString(toSerializedList(filter));
            return (String)encodeValue(json, ValueType.OtherObject);
        }

        static QFilter decodeQFilter(String s)
        {
            s = (String)decodeValue(s, ValueType.OtherObject);
            // Numbers in the list come back as whatever JSON parsing produces, so a decoded Number
            // value may not keep its original class.
            List<Object> list = JSON.parseObject(s, List.class);
            return parseQFilter(list);
        }

        private static List<Object> toSerializedList(QFilter filter)
        {
            List<Object> s = new ArrayList<>(10);
            s.add(filter.property);
            s.add(getCPValue(filter.cp));
            ValueType type = getValueType(filter.value);
            // The enum ordinal is stored, so reordering ValueType constants would change what
            // stored data decodes to.
            s.add(type.ordinal());
            s.add(encodeValue(filter.value, type));
            s.add(filter.expressValue ? 1 : 0);
            s.add(filter.joinEntityPath);
            s.add(filter.innerJoin ? 1 : 0);

            for (QFilterNest nest : filter.nests)
                s.add(toSerializedList(nest));

            return s;
        }

        private static List<Object> toSerializedList(QFilterNest nest)
        {
            List<Object> s = new ArrayList<>(2);
            s.add(nest.isAnd() ? 1 : 0);
            s.add(toSerializedList(nest.filter));
            return s;
        }

        private static QFilter parseQFilter(List<Object> list)
        {
            QFilter q = new QFilter();
            q.property = (String)list.get(0);
            q.cp = getCP((Integer)list.get(1));
            ValueType type = ValueType.values()[((Integer)list.get(2))];
            q.value = decodeValue(list.get(3), type);
            q.expressValue = ((Integer)list.get(4)) == 1;

            int n = list.size();
            // A list of exactly five items has no join fields and no nests. Beyond five, item 5
            // being a list means the join fields were not written and nests start at index 5.
            if (n > 5)
            {
                // 旧格式没有joinEntityPath和innerJoin，第5项起即为nests
                boolean oldVersion = list.get(5) instanceof List;
                if (oldVersion)
                {
                    for (int i = 5; i < n; i++)
                    {
                        List<Object> nestList = (List<Object>)list.get(i);
                        q.nests.add(parseQFilterNest(q, nestList));
                    }
                }
                else
                {
                    // A null path is written as JSON null; null is not a List, so it correctly
                    // takes this branch.
                    q.joinEntityPath = (String)list.get(5);
                    q.innerJoin = ((Integer)list.get(6)) == 1;

                    for (int i = 7; i < n; i++)
                    {
                        List<Object> nestList = (List<Object>)list.get(i);
                        q.nests.add(parseQFilterNest(q, nestList));
                    }
                }
            }

            return q;
        }

        private static QFilterNest parseQFilterNest(QFilter parnet, List<Object> list)
        {
            QFilterNest nest = new QFilterNest();
            nest.parent = parnet;
            nest.op = ((Integer)list.get(0)) == 1 ? QFilterNest.and : QFilterNest.or;
            nest.filter = parseQFilter((List<Object>)list.get(1));
            return nest;
        }

        /**
         * The ordinal of each constant is what gets persisted.
         */
        private static enum ValueType
        {
            Null,
            Character,
            Boolean,
            String,
            Number,
            DateTime,
            OtherObject
        };

        /**
         * Caches the class-to-type lookup; ConcurrentHashMap allows concurrent serializers to
         * share it.
         */
        private static Map<Class<?>, ValueType> valeTypeMap = new ConcurrentHashMap<>();

        private static ValueType getValueType(Object value)
        {
            if (value == null)
                return ValueType.Null;

            // The first matching check wins: Integer maps to Number, Character to Character, and
            // anything else, such as an array or list, to OtherObject.
            return valeTypeMap.computeIfAbsent(value.getClass(), cls -> {
                if (Number.class.isAssignableFrom(cls))
                    return ValueType.Number;

                if (Number.class.isAssignableFrom(cls))
                    return ValueType.Number;

                if (String.class.isAssignableFrom(cls))
                    return ValueType.String;

                if (Boolean.class.isAssignableFrom(cls))
                    return ValueType.Boolean;

                if (Date.class.isAssignableFrom(cls))
                    return ValueType.DateTime;

                if (Character.class.isAssignableFrom(cls))
                    return ValueType.Character;

                return ValueType.OtherObject;
            });
        }

        /**
         * Boolean becomes 1 or 0, Date becomes epoch milliseconds, and OtherObject becomes Base64
         * of Java-serialized bytes. Null, String, Number and Character pass through unchanged.
         */
        private static Object encodeValue(Object value, ValueType type)
        {
            switch (type)
            {
                case OtherObject:
                    try
                    {
                        ByteArrayOutputStream out = new ByteArrayOutputStream(256);
                        ObjectOutputStream os = new ObjectOutputStream(out);
                        os.writeObject(value);
                        return Base64.getEncoder().encodeToString(out.toByteArray());
                    }
                    catch (Exception e)
                    {
                        throw KDExceptionKit.wrapRuntimeException(e);
                    }
                case Boolean:
                    return ((boolean)value) ? 1 : 0;
                case DateTime:
                    return ((Date)value).getTime();
                default:
                    return value;
            }
        }

        /**
         * Reverses encodeValue: 1 becomes true, milliseconds become a Date again, and Base64 text
         * is deserialized back into an object.
         */
        private static Object decodeValue(Object value, ValueType type)
        {
            switch (type)
            {
                case OtherObject:
                    try
                    {
                        ByteArrayInputStream in = new ByteArrayInputStream(Base64.getDecoder().decode((String)value));
                        ObjectInputStream is = new ObjectInputStream(in);
                        return is.readObject();
                    }
                    catch (Exception e)
                    {
                        throw KDExceptionKit.wrapRuntimeException(e);
                    }
                case Boolean:
                    return ((int)value) == 1;
                case DateTime:
                    return new Date((long)value);
                default:
                    return value;
            }
        }

        /**
         * Map operator text to a small integer code and back, so stored data holds numbers rather
         * than operator strings.
         */
        private static Map<String, Integer> cpMap = new HashMap<>();
        private static Map<Integer, String> cpAntiMap = new HashMap<>();

        // 按QCP中String字段的声明顺序为比较符编号
        static
        {
            // The codes are the indices of QCP's String constants in the order getDeclaredFields
            // returns them, so adding or removing such constants changes the codes.
            Field fs[] = QCP.class.getDeclaredFields();
            int i = 0;
            try
            {
                for (Field f : fs)
                {
                    f.setAccessible(true);
                    if (f.getType() == String.class)
                    {
                        String cp = (String)f.get(null);
                        cpMap.put(cp, i);
                        cpAntiMap.put(i, cp);
                        i++;
                    }
                }
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        private static int getCPValue(String cp)
        {
            // The operator is lower-cased before lookup. An operator without an entry makes get
            // return null, and unboxing that null throws NullPointerException.
            return cpMap.get(cp.toLowerCase());
        }

        private static String getCP(int cpValue)
        {
            // Returns null for a code that has no entry.
            return cpAntiMap.get(cpValue);
        }
    }
    // ==================== 序列化结束 ==========================

    /**
     * 对以此条件为根、由nests组成的条件树，深度优先地对每个节点应用给定函数，
     * 用函数的结果替代原节点，并把处理后的子节点重新挂到结果上。
     * 
     * @param singleTransFunc
     * @return 处理后的根节点
     */
    public QFilter trans(Function<QFilter, QFilter> singleTransFunc)
    {
        // Processes children first, so every subtree is already transformed before the function
        // sees its parent.
        for (QFilterNest nest : this.nests)
            nest.filter = nest.filter.trans(singleTransFunc);// 深度优先递归
        QFilter root = singleTransFunc.apply(this);// 处理根节点
        // The old nests are copied first because clearing the list on the next line would
        // otherwise lose them.
        List<QFilterNest> oldNests = new ArrayList<>(this.nests);
        // If the function returns this node, its nests are cleared so re-attaching them does not
        // duplicate them. A different result receives them in addition to any nests it already
        // has.
        if (root == this) // 函数返回自身时，先清除旧的nest再重新挂上
            root.nests.clear();
        for (QFilterNest nest : oldNests)// 将孩子重新放到根节点上
        {
            // Re-attaching goes through addNest, so every child's join path must equal the
            // result's path, or IllegalArgumentException is thrown.
            if (nest.isAnd())
                root.and(nest.filter);
            else
                root.or(nest.filter);
        }
        return root;// 返回处理后的节点
    }

    private void writeObject(ObjectOutputStream os) throws IOException
    {
        // Non-transient fields are written by default serialization, then a header string, then
        // the int length and the UTF-8 bytes of the compact string.
        os.defaultWriteObject();
        boolean withVersion = true;
        os.writeUTF(encodeWriteObjectHeader());
        
        String s = toSerializedString();
        // The body is written as a length-prefixed byte array because writeUTF is limited to 65535
        // encoded bytes, which a large filter could exceed.
        byte[] bs = s.getBytes("UTF-8");
        os.writeInt(bs.length);
        os.write(bs);
    }

    private static final String writeObjectVersion = "v1";

    private String encodeWriteObjectHeader() throws UnsupportedEncodingException
    {
        // The header is the prefix followed by the Base64 of the version text.
        return writeObjectHeaderContentPrefix + Base64.getEncoder().encodeToString(writeObjectVersion.getBytes("UTF-8"));
    }

    private static final String writeObjectHeaderContentPrefix = "=";

    private boolean isWriteObjectHeader(String headerContent)
    {
        // A header-less stream begins with the Base64 text from encodeQFilter, and Base64 output
        // never starts with '=', so this prefix separates the two layouts.
        return headerContent.startsWith(writeObjectHeaderContentPrefix);
    }

    private String decodeWriteObjectHeader(String headerContent) throws UnsupportedEncodingException
    {
        return new String(Base64.getDecoder().decode(headerContent.substring(writeObjectHeaderContentPrefix.length())), "UTF-8");
    }

    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        // Default fields are restored first, but remoldFromSerializedObject then overwrites every
        // field and nest from the decoded copy.
        is.defaultReadObject();

        String s = is.readUTF();
        // 无版本头的旧格式直接就是序列化串
        boolean withVersion = isWriteObjectHeader(s);
        
        String contentSerializedString;
        
        if (withVersion)
        {
            String curVersion = decodeWriteObjectHeader(s);
            if (writeObjectVersion.equals(curVersion))
            {
                // has Version process
            }
            
            // Every headed stream reads the same length-prefixed UTF-8 body, whatever version the
            // header names.
            int len = is.readInt();
            byte[] bs = new byte[len];
            is.readFully(bs);
            contentSerializedString = new String(bs, "UTF-8");
        }
        else
            contentSerializedString = s;

        // The data is decoded into a temporary filter whose state is then moved into this
        // instance, since readObject cannot replace the object being read.
        QFilter f = fromSerializedString(contentSerializedString);
        remoldFromSerializedObject(f);
    }

    /**
     * When set, _toQParameter emits this parameter's SQL and parameters for the node. It is
     * transient, so it is lost on serialization, and maskCurrent clears it.
     */
    public void __setSelfDefinedQParameter(QParameter selfDefinedQParameter)
    {
        this.selfDefinedQParameter = selfDefinedQParameter;
    }
    
    public QParameter __getSelfDefinedQParameter()
    {
        return selfDefinedQParameter;
    }
}
