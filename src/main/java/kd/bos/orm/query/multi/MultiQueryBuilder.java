/*
 * Turns a MultiQueryParameter into a MultiQuery made of one SingleQuery per selected object.
 * Entry-entity objects are folded into the query of their nearest non-entry ancestor. build drives
 * the whole process: it parses and expands the select string, rewrites the filters in place
 * through transFilter, and groups the filters per object with createObjFilterMap. It then adds the
 * inner key fields that match parent rows to child rows, and finally creates and sorts the
 * subqueries. Entity types resolved by path are cached in entityTypeMap, and build also rewrites
 * the cached parentFK values into column aliases.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.MergeDBBeacon;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.orm.query.oql.g.expr.SelectFields;

class MultiQueryBuilder {

	/**
	 * Resolved type of an object path, plus parentFK, the last path segment that links it to its
	 * parent; the root entry has a null parentFK.
	 */
	private class EntityTypeItem {
		private String parentFK;
		private IDataEntityType type;

		private EntityTypeItem(IDataEntityType type, String parentFK) {
			this.parentFK = parentFK;
			this.type = type;
		}
	}

	/**
	 * Both arrays start with the same parsed fields; innerSelectFields feeds the QContext, while
	 * userSelectFields may later grow with primary keys.
	 */
	private class QueryFieldInfo {
		PropertyField[] innerSelectFields;
		PropertyField[] userSelectFields;
	}

	/**
	 * Keyed by lowercased object path; the constructor seeds it with the root and getEntityType
	 * fills it lazily.
	 */
	private Map<String, EntityTypeItem> entityTypeMap = new HashMap<>();

	private MultiQueryParameter mp;

	MultiQueryBuilder(MultiQueryParameter mp) {
		this.mp = mp;

		// A blank select string is replaced by the default field list built for the root entity,
		// so parsing starts from that list.
		if (mp.selectFields == null || mp.selectFields.trim().length() == 0) {
			mp.selectFields = new SelectFieldBuilder(mp.entityType.getName().toLowerCase(), mp.entityTypeCache)
					.buildSelectFields(true);
		}
		entityTypeMap.put(mp.entityType.getName().toLowerCase(), new EntityTypeItem(mp.entityType, null));
	}

	MultiQuery build() {
		QueryFieldInfo queryFieldInfo = parseQueryFieldInfo();
		String rootObjName = mp.entityType.getName().toLowerCase();

		// 获取针对整个query的orderByList、groupByList
		List<OrderByInfo> allOrderByList = OrderByInfo.getOrderByList(mp.orderBys, rootObjName);
		List<GroupByInfo> allGroupByList = GroupByInfo.getGroupByList(mp.groupBys, rootObjName);
		MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();

		QContext allCtx = new QContext(mp.entityType, rootObjName, queryFieldInfo.innerSelectFields, mp.entityTypeCache,
				mp.ormHint, mp.distinctable, true, new HashMap<>(), null);
		// Filters must be rewritten before createObjFilterMap parses them against the context,
		// because promoted properties change which object a filter is grouped under.
		transFilter(rootObjName, allCtx);

		// Maps each object path to its select fields; after getAndSetSharedProperties, several
		// paths can point at the same list object.
		Map<String, List<PropertyField>> selectObjMap = allCtx.getSelectObjectMap();

		Map<String, QFilter> allJoinFilterMap = createObjFilterMap(mp.joinFilters, rootObjName, allCtx, true);
		Map<String, QFilter> allWhereFilterMap = createObjFilterMap(mp.whereFilters, rootObjName, allCtx, false);
		Map<String, QFilter> allHavingFilterMap = createObjFilterMap(mp.havings, rootObjName, allCtx, false);

		allCtx.getOrderBy(allOrderByList.toArray(new OrderByInfo[allOrderByList.size()]));
		allCtx.getGroupBy(allGroupByList.toArray(new GroupByInfo[allGroupByList.size()]));
		String aliasRootPrefix = rootObjName.toLowerCase() + ".";
		List<SingleQuery> allQuery = new ArrayList<>();
		List<PropertyField> shouldSelectPKList = new ArrayList<>();
		Set<String> entryObjectSet = new HashSet<>();
		// The keys are copied because getAndSetSharedProperties adds ancestor paths to the map
		// during the loop; the inner loop climbs to each ancestor missing from the map and stops
		// at the first one already present or at the top.
		for (String objName : new ArrayList<>(selectObjMap.keySet())) {

			String parentObjName = objName;
			while (true) {
				int dot = parentObjName.lastIndexOf('.');
				if (dot == -1) {
					break;
				}
				parentObjName = parentObjName.substring(0, dot);
				if (selectObjMap.containsKey(parentObjName)) {
					break;
				}
				getAndSetSharedProperties(selectObjMap, parentObjName, entryObjectSet, allCtx);
			}

		}

		Map<String, String> parentObjNameMap = new HashMap<>();
		// 首先确定所有子查询的外键
		for (String subObjName : selectObjMap.keySet()) {

			if (entryObjectSet.contains(subObjName) || subObjName.equals(rootObjName)) {
				continue;
			}

			EntityItem subEI = allCtx.getEntityItem(subObjName);
			String parentObjName = subEI.joinProperty.getParentEntityItem().getFullObjectName();
			parentObjNameMap.put(subObjName, parentObjName);
			List<PropertyField> plist = getAndSetSharedProperties(selectObjMap, parentObjName, entryObjectSet, allCtx);

			// With root bill, the path bill.entry.sub becomes entry.sub, which later yields the
			// alias INNER_entry_sub.
			String withoutRootSubObjName = subObjName;
			if (withoutRootSubObjName.startsWith(rootObjName)) {
				withoutRootSubObjName = withoutRootSubObjName.substring(rootObjName.length() + 1);
			}
			if (subEI.joinProperty.isIJoinProperty()) {
				shouldSelectPKList.add(addQueryPrimaryKey(subObjName, withoutRootSubObjName,
						subEI.joinProperty.getSubJoinPropertyType().getName(), true, plist, allCtx));
				shouldSelectPKList.add(addQueryPrimaryKey(parentObjName, withoutRootSubObjName,
						subEI.joinProperty.getParentJoinPropertyType().getName(), true, plist, allCtx));
			} else {
				shouldSelectPKList.add(addQueryPrimaryKey(parentObjName, withoutRootSubObjName,
						subEI.joinProperty.getParentOriginProperty().getName(), true, plist, allCtx));
			}

		}
		// 创建所有子查询
		for (String objName : selectObjMap.keySet()) {

			if (entryObjectSet.contains(objName)) {
				continue;
			}

			List<PropertyField> plist = selectObjMap.get(objName);

			boolean mainObj;
			// A non-root object also selects its own primary key; it gets an INNER_ alias unless
			// the caller asked for keys, in which case the field is returned for appending to the
			// user fields.
			if (!objName.equals(rootObjName)) {
				mainObj = false;
				EntityItem ei = allCtx.getEntityItem(objName);
				// 生成接收子表数据需要的主键字段
				shouldSelectPKList.add(addQueryPrimaryKey(objName, "",
						ei.entityType.getPrimaryKey().getName().toLowerCase(), !mp.shouldSelectPK, plist, allCtx));
			} else {
				mainObj = true;
			}

			PropertyField[] properties = plist.toArray(new PropertyField[plist.size()]);
			// Strips the root from aliases, e.g. with root bill the alias bill.billno becomes
			// billno.
			for (PropertyField pf : properties) {
				if (pf.getAlias().toLowerCase().startsWith(aliasRootPrefix)) {
					pf.setAlias(pf.getAlias().substring(aliasRootPrefix.length()));
				}
			}
			EntityTypeItem typeItem = getEntityType(objName);
			// If the parent's fields include one named like parentFK, that field's alias becomes
			// the link, or just its property name when the alias is the dotted full name;
			// otherwise the path without root is used as a prefix, e.g. path entry.sub turns sub
			// into entry.sub. The change is stored in the cached EntityTypeItem.
			if (typeItem.parentFK != null) {
				boolean useAlias = false;
				String parentObjName = parentObjNameMap.get(objName);
				if (parentObjName == null) {
					// Without a recorded parent, the path minus its last segment is used.
					parentObjName = objName.substring(0, objName.lastIndexOf('.'));
				}
				for (PropertyField p : selectObjMap.get(parentObjName)) {
					if (!typeItem.parentFK.equalsIgnoreCase(p.getName())) {
						continue;
					}
					useAlias = true;
					typeItem.parentFK = p.getAlias();

					int dot = typeItem.parentFK.indexOf('.');
					if (dot != -1 && p.getAlias().equals(p.getFullName())) {
						typeItem.parentFK = p.getPropertyItem().getPropertyName();
					}
					break;
				}

				if (!useAlias) {
					String joinObjName = ORMUtil.getFullObjNameWithoutRoot(objName);
					int dot = joinObjName.lastIndexOf('.');
					if (dot != -1) {
						typeItem.parentFK = joinObjName.substring(0, dot + 1) + typeItem.parentFK;
					}
				}
			}

			// Only the main object's query gets top; subqueries pass -1, and all of them receive
			// the same filter maps and order and group lists.
			SingleQuery subQuery = new SingleQuery(mp.dbRoute, typeItem.parentFK, typeItem.type, objName, properties,
					allCtx.getPerformJoinFieldList(objName), allJoinFilterMap, allWhereFilterMap, allOrderByList,
					allGroupByList, allHavingFilterMap, mainObj ? mp.top : -1, allCtx, false, false, true);
			subQuery.setWithUserOriginFilter(subQuery.withWhereFilter());
			allQuery.add(subQuery);
		}

		// 这里让主对象的查询排在首位
		Collections.sort(allQuery, new Comparator<SingleQuery>() {
			@Override
			public int compare(SingleQuery o1, SingleQuery o2) {
				String n1 = o1.getFullObjName();
				if (n1.equals(rootObjName)) {
					return -1;
				}
				String n2 = o2.getFullObjName();
				if (n2.equals(rootObjName)) {
					return 1;
				}

				return n1.compareTo(n2);
			}
		});

		// When keys were requested, each non-null key from shouldSelectPKList is appended to the
		// user fields unless an equal field is already there; the array is replaced only if
		// something was added.
		if (mp.shouldSelectPK) {
			List<PropertyField> buf = new ArrayList<>(Arrays.asList(queryFieldInfo.userSelectFields));
			for (PropertyField pf : shouldSelectPKList) {
				if (pf != null) {
					boolean exists = false;
					for (PropertyField useSelectField : buf) {
						if (useSelectField.isSameWith(pf)) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						buf.add(pf);
					}
				}
			}
			if (buf.size() > queryFieldInfo.userSelectFields.length) {
				queryFieldInfo.userSelectFields = buf.toArray(new PropertyField[buf.size()]);
			}
		}

		return new MultiQuery(allQuery.toArray(new SingleQuery[allQuery.size()]), queryFieldInfo.userSelectFields, allCtx);
	}

	/**
	 * Walks up from objName while the object is an entry entity, marking each one in
	 * entryObjectSet, then maps every path on the walk to the list of the first non-entry ancestor
	 * (created empty if absent); e.g. with bill.entry an entry of bill, both keys share bill's
	 * list, so bill's query selects the entry fields.
	 */
	private List<PropertyField> getAndSetSharedProperties(Map<String, List<PropertyField>> selectObjMap, String objName, Set<String> entryObjectSet, QContext ctx) {
		String mainObjName = objName;
		Set<String> pathObjSet = new HashSet<>();
		pathObjSet.add(objName);

		while (true) {
			EntityItem ei = ctx.getEntityItem(mainObjName);
			if (!ORMConfiguration.isEntryEntityType(ei.entityType)) {
				break;
			}
			entryObjectSet.add(mainObjName);
			mainObjName = ORMUtil.getParentObjectName(mainObjName);
			pathObjSet.add(mainObjName);
		}

		List<PropertyField> pfList = selectObjMap.get(mainObjName);
		if (pfList == null) {
			pfList = new ArrayList<>();
		}

		for (String obj : pathObjSet) {
			selectObjMap.put(obj, pfList);
		}
		return pfList;
	}

	// 这里将所有filter转成普通filter，再属性改名（rootEntityName+Property）
	private void transFilter(String rootObjName, QContext allCtx) {
		// The three passes run in this order over the join, where and having filters, each
		// replacing array elements with the transformed filter.
		QFilter[][] allFilters = { mp.joinFilters, mp.whereFilters, mp.havings };
		// 第一次转换，将jsql转换为普通filter
		QFilterJoinSQLTransFunction sqltf = new QFilterJoinSQLTransFunction();
		for (QFilter[] filters : allFilters) {
			doTransFilter(filters, sqltf);
		}

		// 第二转换，将MulBasedata转换为in相似的filter
		QFilterMulBasedataPropTransFunction bptf = new QFilterMulBasedataPropTransFunction(rootObjName, allCtx);
		for (QFilter[] filters : allFilters) {
			doTransFilter(filters, bptf);
		}

		// 第三次转换，确定哪些是解密之后的可以比较的字段值
		QFilterDecryptTransFunction decrypttf = new QFilterDecryptTransFunction(rootObjName, allCtx);
		for (QFilter[] filters : allFilters) {
			doTransFilter(filters, decrypttf);
		}

		// 统计哪些对象可以一路up到主对象的属性
		Set<String> cannotUpObjectName = new HashSet<>();
		Map<QFilter, String> objectSingleFilterSet = new HashMap<>();
		for (QFilter[] filters : allFilters) {
			if (filters == null) {
				continue;
			}
			for (QFilter farray : filters) {
				List<QFilter> fs = new ArrayList<>();
				fs.add(farray);

				for (QFilter.QFilterNest f : farray.getNests(true)) {
					fs.add(f.getFilter());
				}

				for (QFilter filter : fs) {
					String ep = filter.getProperty();

					int pos = ep.lastIndexOf('.');
					if (pos == -1) {
						continue;
					}
					// E.g. root bill and property customer.id give object bill.customer and
					// property id.
					String fullEntityName = rootObjName + '.' + ep.substring(0, pos).toLowerCase();
					EntityItem ei = allCtx.getEntityItem(fullEntityName);
					if (ei == null) {// 表达式引用的子对象
						continue;
					}

					String propertyName = ep.substring(pos + 1).toLowerCase();

					boolean canBeUpped = false;
					if (!ORMConfiguration.isEntryEntityType(ei.entityType) && !ORMConfiguration.isMulBasedata(ei.entityType) && !cannotUpObjectName.contains(fullEntityName)) {
						if (!filter.isJoinFilter()) {
							if (filter.isExpressValue()) {
								PropertyField pf = filter.__getParsedExpressValue(allCtx);
								if (!pf.isExpress()) {
									cannotUpObjectName.add(fullEntityName);
									continue;
								}
							}
							if (propertyName.equals(ei.joinProperty.getSubJoinPropertyType().getName())) {
								canBeUpped = true;
								objectSingleFilterSet.put(filter, fullEntityName);
							}
						}
					}
					if (canBeUpped == false) {
						cannotUpObjectName.add(fullEntityName);
					}
				}
			}
		}

		for (QFilter filter : objectSingleFilterSet.keySet()) {
			String fullEntityName = objectSingleFilterSet.get(filter);
			if (cannotUpObjectName.contains(fullEntityName)) {
				continue;
			}
			// The promoted filter now names the object path without root, e.g. bill.customer
			// becomes customer.
			filter.__setProperty(fullEntityName.substring(rootObjName.length() + 1));
		}

	}

	/**
	 * Replaces each element in place with its transformed filter; a null array is left alone.
	 */
	private void doTransFilter(QFilter[] filters, Function<QFilter, QFilter> tf) {
		if (filters != null) {
			int n = filters.length;
			for (int i = 0; i < n; i++) {
				filters[i] = filters[i].trans(tf);
			}
		}
	}

	/**
	 * Parses each filter against ctx and keys it by object path, ANDing filters that share a key;
	 * join filters use their join path, prefixed with the root when ctx does not know it, while
	 * others use the lexicographically smallest object path of their fields, or the root when they
	 * have none, e.g. bill and bill.entry give bill.
	 */
	private Map<String, QFilter> createObjFilterMap(QFilter[] filters, String rootObjName, QContext ctx, boolean isJoinFilters) {
		Map<String, QFilter> filterMap = new HashMap<>();
		if (filters != null && filters.length > 0) {
			for (QFilter filter : filters) {
				filter.toQParameter(ctx);
				String objName;
				if (isJoinFilters) {
					objName = filter.getJoinEntityPath().toLowerCase();
					if (ctx.getEntityItem(objName)==null) {
						objName=rootObjName+"."+objName;
					}
				} else {
					Set<String> objNameSet=new TreeSet<>();
					for (PropertyField pf : filter.__getParsedPropertyFields()) {
						objNameSet.add(pf.getFullObjectName());
					}
					if (objNameSet.isEmpty()) {
						objName=rootObjName;
					}else if (objNameSet.size()==1) {
						objName=objNameSet.iterator().next();
					}else {
						objName = objNameSet.iterator().next();
					}
				}
				QFilter mergedFilter = filterMap.get(objName);
				if (mergedFilter == null) {
					mergedFilter = filter;
				} else {
					mergedFilter = mergedFilter.and(filter);
				}
				filterMap.put(objName, mergedFilter);
			}
		}
		return filterMap;
	}

	/**
	 * Parse errors are rethrown as IllegalArgumentException naming the root and the select string;
	 * each * field is replaced by its object's fields, which are appended after the remaining
	 * fields.
	 */
	private QueryFieldInfo parseQueryFieldInfo() {
		String rootObjName = mp.entityType.getName().toLowerCase();

		QueryFieldInfo ret = new QueryFieldInfo();
		List<PropertyField> pfs;
		try {
			pfs = SelectFields.parseFrom(mp.selectFields).createPropertyFields(rootObjName);
		} catch (Exception e) {
			throw new IllegalArgumentException(rootObjName + " select field error: " + mp.selectFields, e);
		}
		List<String> newFields = new ArrayList<>();
		// 使包含星号的select字段全部展开
		for (PropertyField field : new ArrayList<>(pfs)) {
			if ("*".equals(field.getName())) {
				String aliasPrefix = field.getAlias();
				// An alias containing * means no alias prefix for the expanded fields.
				if (aliasPrefix.indexOf("*") != -1) {
					aliasPrefix = null;
				}

				EntityTypeItem eti = getEntityType(field.getFullObjectName());

				String addedObjPrefix;
				if (field.getFullObjectName().length() == 0) {
					addedObjPrefix = rootObjName + ".";
				} else {
					addedObjPrefix = rootObjName + "." + field.getFullObjectName().toLowerCase() + ".";
				}
				DataEntityPropertyCollection ps = eti.type.getProperties();

				collectAutoSelectFields(addedObjPrefix, aliasPrefix, ps, newFields);
				pfs.remove(field);
			}
		}

		for (String newField : newFields) {
			PropertyField pf = new PropertyField(newField.trim());
			pfs.add(pf);
		}

		ret.innerSelectFields = pfs.toArray(new PropertyField[pfs.size()]);
		// Two separate arrays are made so the user list can be replaced without touching the inner
		// one.
		ret.userSelectFields = pfs.toArray(new PropertyField[pfs.size()]);
		return ret;
	}

	/**
	 * Adds prefix+name for each plain property, followed by a space and aliasPrefix+name when a
	 * prefix is given, skipping exact duplicates; locale collections contribute their item
	 * properties except pkid and localeid as if they belonged to the object, while other
	 * collections, complex properties and db-ignored properties are skipped.
	 */
	private void collectAutoSelectFields(String addedObjPrefix, String aliasPrefix, DataEntityPropertyCollection ps, List<String> newFields) {
		int n = ps.size();
		for (int j = 0; j < n; j++) {
			IDataEntityProperty dp = ps.get(j);
			if (dp instanceof ICollectionProperty) {
				if (dp instanceof DynamicLocaleProperty) {
					DataEntityPropertyCollection localePs = ((DynamicLocaleProperty) dp).getDynamicCollectionItemPropertyType().getProperties();
					DataEntityPropertyCollection selectPs = new DataEntityPropertyCollection(new ArrayList<IDataEntityProperty>(localePs.size() - 2), localePs.getParent(), true);
					for (IDataEntityProperty p : localePs) {
						String name = p.getName().toLowerCase();
						if (name.equals("pkid") || name.equals("localeid")) {
							continue;
						}
						selectPs.add(p);
					}
					collectAutoSelectFields(addedObjPrefix, aliasPrefix, selectPs, newFields);
				}
				continue;
			}
			if (dp instanceof IComplexProperty || ORMUtil.isDbIgnore(dp)) {
				continue;
			}

			String name = dp.getName().toLowerCase();
			// E.g. customer_id is skipped when the collection also has customer.
			if (name.endsWith("_id") && ps.containsKey(name.substring(0, name.length() - 3))) {
				continue;
			}
			String added = addedObjPrefix + dp.getName();
			if (aliasPrefix != null && aliasPrefix.length() > 0) {
				added += " " + aliasPrefix + dp.getName();
			}

			if (newFields.indexOf(added) == -1) {
				newFields.add(added);

			}
		}
	}

	/**
	 * The alias is INNER_ plus the path with dots turned into underscores, or INNER_ plus the
	 * property when the path is empty; the field is added to ctx only if ps has no equal field.
	 * The added field is returned only for non-inner keys, and null is returned when the field
	 * already exists, the property is missing, or the key is inner.
	 */
	private PropertyField addQueryPrimaryKey(String objName, String withoutRootObjName, String propertyName, boolean asInnerPK, List<PropertyField> ps, QContext ctx) {
		String alias;
		if (asInnerPK) {

			String suffix;
			if (withoutRootObjName.length() == 0) {
				suffix = propertyName;
			} else {
				suffix = withoutRootObjName.replace('.', '_');
			}
			alias = "INNER_" + suffix;
		} else {
			alias = null;
		}

		PropertyField sf = new PropertyField(objName, propertyName, alias);
		boolean exist = false;
		for (PropertyField p : ps) {
			if (p.isSameWith(sf)) {
				exist = true;
			}
		}

		if (!exist) {
			try {
				sf = ctx.addSelectField(sf);
			} catch (NoSuchPropertyException e) {
				return null;
			}
			return asInnerPK ? null : sf;
		} else {
			return null;
		}
	}

	/**
	 * Resolves the parent first (a path without a dot has the root as parent), then takes the item
	 * type of a collection property, the base data type of a complex property, or otherwise the
	 * entity type named by the segment; the result is cached with the segment as parentFK, and a
	 * RuntimeException is thrown if none exists.
	 */
	private EntityTypeItem getEntityType(String objName) {
		if (objName.length() == 0) {
			objName = mp.entityType.getName();
		}

		objName = objName.toLowerCase();

		EntityTypeItem typeItem = entityTypeMap.get(objName);
		if (typeItem == null) {
			int pos = objName.lastIndexOf('.');
			String parentObjName;
			String subObj;
			if (pos != -1) {
				parentObjName = objName.substring(0, pos);
				subObj = objName.substring(pos + 1);
			} else {
				parentObjName = mp.entityType.getName().toLowerCase();
				subObj = objName;
			}

			IDataEntityType parentType = getEntityType(parentObjName).type;
			IDataEntityProperty fk = getProperty(parentType, subObj);
			if (fk instanceof ICollectionProperty) {
				IDataEntityType type = ((ICollectionProperty) fk).getItemType();
				typeItem = new EntityTypeItem(type, subObj);
				entityTypeMap.put(objName, typeItem);
			} else if (fk instanceof IComplexProperty) {
				IDataEntityType type = ORMConfiguration.getBaseDataEntityType((IComplexProperty) fk, mp.entityTypeCache);
				typeItem = new EntityTypeItem(type, subObj);
				entityTypeMap.put(objName, typeItem);
			} else {
				try {
					IDataEntityType type = ORMConfiguration.getDataEntityType(subObj, mp.entityTypeCache);
					typeItem = new EntityTypeItem(type, subObj);
					entityTypeMap.put(objName, typeItem);
				} catch (EntityNotExistsException e) {
					throw new RuntimeException(parentType.getName() + "不存在属性：" + subObj);
				}
			}
		}
		return typeItem;
	}

	/**
	 * Tries an exact lookup first, then a case-insensitive scan; returns null if no name matches.
	 */
	private IDataEntityProperty getProperty(IDataEntityType type, String property) {
		IDataEntityProperty ret = type.getProperties().get(property);
		if (ret == null) {
			property = property.toLowerCase();
			DataEntityPropertyCollection cc = type.getProperties();
			int n = cc.size();
			for (int i = 0; i < n; i++) {
				IDataEntityProperty p = cc.get(i);
				String name = p.getName().toLowerCase();
				if (property.equals(name)) {
					return p;
				}
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return mp.entityType + ", " + mp.selectFields + ", " + Arrays.toString(mp.whereFilters);
	}
}
