/*
 * Turns the flat rows of a query result into trees of DynamicObject, one root object per distinct
 * root primary key. The constructor splits each column alias at its last dot into an object path
 * and a property name and records both in selectFieldMap and colNameIndexMap. initEntityType then
 * builds an object type for every path and fixes each field's property position. parse groups rows
 * by the key of each level, fills simple fields from the first row of a key, and recurses into
 * each child path with only that key's rows. parsePage shares the row iterator, so a row read past
 * one page's limit is held in pendingRow and starts the next page.
 */
package kd.bos.orm.query.crud.read;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDExceptionKit;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class DynamicObjectParser {

	/**
	 * Minimal singly linked node; parse chains each new object's ObjectRowSet through next so
	 * children are later filled in creation order, which addedRowObjMap's HashMap does not keep.
	 */
	@SuppressWarnings("unchecked")
	class FastLinkedList<T> {
		T value;
		FastLinkedList<T> next;

		FastLinkedList(T value) {
			this.value = value;
		}
	}

	/**
	 * One selected column: fullName is the lowercased alias used as key in colNameIndexMap, and
	 * index stays -1 until mergeSimpleProperty maps it to a property position in the object type.
	 */
	class FieldItem {
		Field field;
		String fullName;
		String propertyName;
		boolean isLangField;
		IDataEntityProperty dp;
		int index = -1;

		FieldItem(String propertyName, String fullObjName, Field field) {
			this.propertyName = propertyName;
			this.field = field;
			// Root fields keep the bare name; others join path and name, e.g. path "entry" and
			// name "qty" give "entry.qty".
			this.fullName = (fullObjName.length() == 0) ? propertyName : fullObjName + "." + propertyName;
		}

		/**
		 * Marks a field whose property type holds an ILocaleString, so parse wraps or defers its
		 * raw value.
		 */
		void setLang(IDataEntityProperty dp) {
			this.isLangField = true;
			this.dp = dp;
		}

		public String toString() {
			return fullName;
		}
	}

	/**
	 * Pairs a row key with a language field for the batch locale query.
	 */
	class LangField {
		Object id;
		FieldItem fieldItem;

		LangField(Object id, FieldItem fieldItem) {
			this.id = id;
			this.fieldItem = fieldItem;
		}
	}

	/**
	 * A parsed object with every row that carried its key; those rows feed the recursive parse of
	 * its children.
	 */
	class ObjectRowSet {
		DynamicObject obj;
		List<Object[]> rows;
	}

	/**
	 * Metadata for one object path: entityType is the source type, dt the copy parsed objects are
	 * built from.
	 */
	class SelectEntityType {
		IDataEntityType entityType;
		DynamicObjectType dt;
	}

	/**
	 * Registered per language field only when multi-language loading is on; setValue writes the
	 * locale pkids into multilanguagetext and the locale value into the field.
	 */
	interface SetLangHandler {
		LangField getLangField();

		void setValue(Map<String, String> localePkIdMap, ILocaleString value);
	}

	/**
	 * Keys are object paths ("" for the root); the TreeMap sorts a parent before its children,
	 * which initEntityType needs because a child's SelectEntityType is stored while its parent is
	 * handled.
	 */
	private Map<String, List<FieldItem>> selectFieldMap = new TreeMap<String, List<FieldItem>>();
	private Map<String, SelectEntityType> selectEntityTypeMap = new HashMap<String, SelectEntityType>();
	private Map<String, Integer> colNameIndexMap = new HashMap<String, Integer>();

	private Iterator<Object[]> rowIter;
	/**
	 * Row read ahead by a page-limited parse that belongs to the next call; the row iterator
	 * returns it before reading further.
	 */
	private Object[] pendingRow;
	private DBRoute dbRoute;

	public DynamicObjectParser(DataSet ds, String entityName, Map<String, IDataEntityType> entityTypeCache) {
		this(new DBRoute(ORMConfiguration.getDataEntityType(entityName, entityTypeCache).getDBRouteKey()), ds,
				entityName, entityTypeCache);
	}

	public DynamicObjectParser(DBRoute dbRoute, DataSet ds, String entityName,
			Map<String, IDataEntityType> entityTypeCache) {
		this(dbRoute, ds.iterator(), ds.getRowMeta(), entityName, entityTypeCache);
	}

	public DynamicObjectParser(DBRoute dbRoute, final Iterator<Row> iter, RowMeta rowMeta, String entityName,
			Map<String, IDataEntityType> entityTypeCache) {
		this.dbRoute = dbRoute;
		if (entityTypeCache == null) {
			entityTypeCache = new HashMap<String, IDataEntityType>();
		}
		final int cols = rowMeta.getFieldCount();
		// Copies each Row into an Object[] of cols values, and returns a held pendingRow first.
		this.rowIter = new Iterator<Object[]>() {

			@Override
			public boolean hasNext() {
				return pendingRow != null || iter.hasNext();
			}

			@Override
			public Object[] next() {
				if (pendingRow != null) {
					Object[] held = pendingRow;
					pendingRow = null;
					return held;
				}
				Row row = iter.next();
				Object[] rowData = new Object[cols];
				for (int i = 0; i < cols; i++) {
					rowData[i] = row.get(i);
				}
				return rowData;
			}
		};
		int colIndex = 0;
		for (Field field : rowMeta.getFields()) {
			// Lowercasing makes property matching case-insensitive; e.g. "Entry.Qty" gives path
			// "entry" and name "qty", and "a.b.c" gives path "a.b" and name "c".
			String alias = field.getAlias().toLowerCase();
			int dot = alias.lastIndexOf(".");
			if (dot == -1) {
				addSelectField("", alias, field);
			} else {
				addSelectField(alias.substring(0, dot), alias.substring(dot + 1), field);
			}
			this.colNameIndexMap.put(alias, colIndex++);
		}
		initEntityType(entityName, entityTypeCache);
	}

	/**
	 * Builds the object type for one path. An entry type is taken from a clone of its bill type
	 * (the grandparent for an entry nested in an entry) by following the collection properties
	 * down; a multi-basedata type is used as is, and any other type is cloned. The result is
	 * renamed, and each reference property gets the complex type of the same-named property on the
	 * source type.
	 */
	@SuppressWarnings("unchecked")
	private DynamicObjectType createEntityType(IDataEntityType entityType, String entityName) {
		try {
			DynamicObjectType dt;
			if (ORMConfiguration.isEntryEntityType(entityType)) {
				if (ORMConfiguration.isEntryEntityType(entityType.getParent())) {
					IDataEntityType billDT = ORMConfiguration.cloneDataEntityType(entityType.getParent().getParent());
					IDataEntityType entryDT = (DynamicObjectType) ((ICollectionProperty) billDT.getProperties().get(entityType.getParent().getName())).getItemType();
					dt = (DynamicObjectType) ((ICollectionProperty) entryDT.getProperties().get(entityType.getName())).getItemType();
				} else {
					IDataEntityType billDT = ORMConfiguration.cloneDataEntityType(entityType.getParent());
					dt = (DynamicObjectType) ((ICollectionProperty) billDT.getProperties().get(entityType.getName())).getItemType();
				}
			} else if (ORMConfiguration.isMulBasedata(entityType)) {
				dt = (DynamicObjectType) entityType;
			} else {
				dt = (DynamicObjectType) ORMConfiguration.cloneDataEntityType(entityType);
			}
			dt.setName(entityName);
			for (IDataEntityProperty dp : dt.getProperties()) {
				if (dp instanceof IComplexProperty) {
					IComplexProperty fullDP = (IComplexProperty) entityType.getProperties().get(dp.getName());
					if (fullDP != null) {
						((DynamicComplexProperty) dp).setComplexType(fullDP.getComplexType());
					}
				}
			}
			return dt;
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	/**
	 * Visits paths in TreeMap order, so the root is created first and each later path finds the
	 * SelectEntityType its parent stored. For each path it fixes field positions, then resolves
	 * each direct child: collections use the item or multi-basedata type, references the
	 * referenced base data type; other property kinds throw.
	 */
	private void initEntityType(String entityName, Map<String, IDataEntityType> entityTypeCache) {
		for (String fullObjName : selectFieldMap.keySet()) {
			SelectEntityType set;
			if (fullObjName.length() == 0) {
				set = new SelectEntityType();
				set.entityType = ORMConfiguration.getDataEntityType(entityName, entityTypeCache);
				set.dt = createEntityType(set.entityType, entityName);
				selectEntityTypeMap.put("", set);
			} else {
				set = selectEntityTypeMap.get(fullObjName);
			}
			List<FieldItem> fieldItems = selectFieldMap.get(fullObjName);
			mergeSimpleProperty(fieldItems, set);
			for (String subFullObjName : getSubFullObjNameList(fullObjName)) {
				SelectEntityType subSET = new SelectEntityType();
				String propertyName;
				if (fullObjName.length() == 0) {
					propertyName = subFullObjName;
				} else {
					// Strips the parent path and its dot, e.g. "entry.sub" under "entry" gives
					// "sub".
					propertyName = subFullObjName.substring(fullObjName.length() + 1);
				}
				IDataEntityProperty ptype = set.entityType.getProperties().get(propertyName);
				if (ptype instanceof ICollectionProperty) {
					if (ORMConfiguration.isMulBasedataProp(ptype)) {
						subSET.entityType = ORMConfiguration.getMulBasedataProp(ptype);
					} else if (ptype instanceof DynamicLocaleProperty) {
						// 多语言属性不设置子实体类型
					} else {
						subSET.entityType = ((ICollectionProperty) ptype).getItemType();
					}
				} else if (ptype instanceof IComplexProperty) {
					IDataEntityType refEntityType = ORMConfiguration.getBaseDataEntityType((IComplexProperty) ptype,
							entityTypeCache);
					subSET.entityType = refEntityType;
				} else {
					throw new IllegalArgumentException("Sub object not support type:" + ptype.getClass().getName());
				}
				subSET.dt = createEntityType(subSET.entityType, propertyName);
				selectEntityTypeMap.put(subFullObjName, subSET);
			}
		}
	}

	/**
	 * Sets each field's index to the position of its lowercased name in entityType's property list
	 * and flags language fields. Columns matching no property are registered on dt as simple
	 * properties typed from the column's data type, at the following positions, so dt must list
	 * properties in the same order as entityType. Two fields with the same property name make
	 * toMap throw.
	 */
	private void mergeSimpleProperty(List<FieldItem> fieldItems, SelectEntityType set) {
		try {
            set.dt.setAlias(set.entityType.getAlias());
			DataEntityPropertyCollection ps = set.entityType.getProperties();

			Map<String, FieldItem> fieldItemMap = fieldItems.stream().collect(Collectors.toMap(item -> item.propertyName, item-> item));
			Set<String> nameSet = new HashSet<String>(ps.size());
			int index = 0;
			for (IDataEntityProperty p : ps) {
				DynamicProperty dp = (DynamicProperty) p;
				String name = dp.getName().toLowerCase();
				nameSet.add(name);
				FieldItem fieldItem = fieldItemMap.get(name);
				if (fieldItem!=null) {
					fieldItem.index = index;
					if (ILocaleString.class.isAssignableFrom(dp.getPropertyType())) {
						fieldItem.setLang(dp);
					}
				}
				index++;
			}
			for (FieldItem fieldItem : fieldItems) {
				if (!nameSet.contains(fieldItem.propertyName.toLowerCase())) {// 有此字段，但原始实体元数据中没有。则使用元数据创建此字段，并注册进去
					Class<?> propertyType = ORMUtil.getPropertyType(fieldItem.field.getDataType());
					DynamicSimpleProperty property = new DynamicSimpleProperty(fieldItem.propertyName, propertyType, (Object) null);
					set.dt.registerSimpleProperty(property);
					fieldItem.index = index++;
				}
			}
		} catch (Exception e) {
			throw KDExceptionKit.wrapRuntimeException(e);
		}
	}

	/**
	 * Returns direct child paths: for the root, paths without a dot; otherwise paths that add
	 * exactly one segment, e.g. under "entry" it gives "entry.sub" (remainder ".sub", one dot) but
	 * not "entry.sub.x".
	 */
	private List<String> getSubFullObjNameList(String fullObjName) {
		List<String> ret = new ArrayList<String>(2);
		for (String subFullObjName : selectFieldMap.keySet()) {
			if (subFullObjName.equals(fullObjName)) {
				continue;
			}
			if (fullObjName.length() == 0) {
				if (getDotCount(subFullObjName) == 0) {
					ret.add(subFullObjName);
				}
				continue;
			}
			if (subFullObjName.startsWith(fullObjName + ".")) { // 二级子列表
				if (getDotCount(subFullObjName.substring(fullObjName.length())) == 1) { // 二级下的子列表
					ret.add(subFullObjName);
				}
			}
		}
		return ret;
	}

	private int getDotCount(String s) {
		int c = 0;
		for (char ch : s.toCharArray()) {
			if (ch == '.') {
				c++;
			}
		}
		return c;
	}

	/**
	 * The first time a path appears, every ancestor and the root are registered too, without a
	 * field, so each level gets a type and is parsed; e.g. "a.b.c" also registers "a.b", "a" and
	 * "". An existing path returns early because its ancestors were added already.
	 */
	private void addSelectField(String fullObjName, String fieldName, Field field) {
		boolean exists = true;
		List<FieldItem> fields = this.selectFieldMap.get(fullObjName);
		if (fields == null) {
			fields = new ArrayList<FieldItem>();
			this.selectFieldMap.put(fullObjName, fields);
			exists = false;
		}
		if (field != null) {
			fields.add(new FieldItem(fieldName, fullObjName, field));
		}
		if (exists) {
			return;
		}
		for (;;) {
			int dot = fullObjName.lastIndexOf(".");
			if (dot == -1) {
				break;
			}
			fullObjName = fullObjName.substring(0, dot);
			addSelectField(fullObjName, null, null);
		}
		addSelectField("", null, null);
	}

	/**
	 * top above zero caps root objects, 0 returns an empty collection without reading, and a
	 * negative value reads all remaining rows.
	 */
	public DynamicObjectCollection parse(int top) {
		return parse(top, false);
	}

	private DynamicObjectCollection parse(int top, boolean loadMultiLang) {
		int max;
		if (top > 0) {
			max = top;
		} else if (top == 0) {
			max = 0;
		} else {
			max = -1;
		}
		// Locale values are batch-queried only with loadMultiLang, which the public overload never
		// sets; dirty flags are cleared so parsed objects read as unchanged.
		try (TraceSpan ts = Tracer.create("ORM", "DynamicObjectParser_parse")) {

			List<SetLangHandler> handlers = new LinkedList<SetLangHandler>();
			DynamicObjectCollection ret = parse(rowIter, "", null, null, handlers, max, 1, loadMultiLang);
			if (loadMultiLang) {
				new BatchLocaleValueQuery().batchQueryAndSet(handlers, this.dbRoute, top);
			}
			ORMUtil.clearDirty(ret);
			return ret;
		}
	}

	public Iterator<DynamicObjectCollection> parsePage() {
		return parsePage(ORMConfiguration.getOptimization().getPageSize());
	}

	/**
	 * Each next parses up to pageSize root objects; hasNext also sees a held pendingRow. Rows of a
	 * root key arriving after its page closed would start a new object, so rows should be grouped
	 * by root key.
	 */
	public Iterator<DynamicObjectCollection> parsePage(int pageSize) {
		return new Iterator<DynamicObjectCollection>() {

			@Override
			public boolean hasNext() {
				return rowIter.hasNext();
			}

			@Override
			public DynamicObjectCollection next() {
				return parse(pageSize);
			}
		};
	}

	/**
	 * Builds objects for one path, grouping rows by that path's key column. Each object's simple
	 * fields come from the first row of its key, and all its rows are kept for its children. With
	 * a positive max, the row starting object max+1 goes to pendingRow. A given ret is an existing
	 * collection to fill.
	 */
	@SuppressWarnings("unchecked")
	private DynamicObjectCollection parse(Iterator<Object[]> rowIter, String fullObjName, DynamicObjectCollection ret,
			DynamicObject parent, List<SetLangHandler> handlers, int max, int initLangRowSize, boolean loadMultiLang) {
		SelectEntityType set = selectEntityTypeMap.get(fullObjName);
		if (ret == null) {
			ret = new DynamicObjectCollection(set.dt, parent);
		}
		if (max == 0) {
			return ret;
		}
		ret.beginInit();
		Map<Object, ObjectRowSet> addedRowObjMap = new HashMap<Object, ObjectRowSet>();
		// The key column is named like any alias, e.g. "entry.id" under path "entry".
		String pkName = set.entityType.getPrimaryKey().getName().toLowerCase();
		if (fullObjName.length() > 0) {
			pkName = fullObjName + "." + pkName;
		}
		Integer pkIndex = colNameIndexMap.get(pkName);
		if (pkIndex == null) {
			throw new RuntimeException("缺少主键属性：" + pkName);
		}
		String langId = Lang.get().toString();
		int c = 0;
		// 按创建顺序记录对象及其行，供后续解析子对象
		FastLinkedList<ObjectRowSet> rootObjectRowSet = null;
		FastLinkedList<ObjectRowSet> curObjectRowSet = null;
		while (rowIter.hasNext()) {
			Object[] row = rowIter.next();
			Object rowKey = row[pkIndex.intValue()];
			// Null, empty-string or numeric-zero keys mean the row has no object at this level,
			// e.g. a parent with no entry rows.
			if (rowKey == null
					|| (rowKey instanceof String ? ((String) rowKey).length() == 0 : ((Number) rowKey).longValue() == 0)) {
				continue;
			}
			ObjectRowSet rs = addedRowObjMap.get(rowKey);
			if (rs != null) {
				rs.rows.add(row);
				continue;
			}
			// The limit is checked only at a new key, so rows of the last accepted object read
			// before the cut still count.
			if (max != -1 && c == max) {
				this.pendingRow = row;
				break;
			}
			DynamicObject obj = new DynamicObject(set.dt);
			obj.beginInit();
			List<FieldItem> fieldItems = selectFieldMap.get(fullObjName);
			for (FieldItem fieldItem : fieldItems) {
				Object value = row[colNameIndexMap.get(fieldItem.fullName).intValue()];
				obj.set(fieldItem.index, value);
				if (fieldItem.isLangField) {
					if (loadMultiLang) {
						final Object langRowId = rowKey;
						final int index = fieldItem.index;
						// Deferred: the batch query later supplies this object's locale value and
						// per-language pkids.
						handlers.add(new SetLangHandler() {
							@Override
							public LangField getLangField() {
								return new LangField(langRowId, fieldItem);
							}

							@Override
							public void setValue(Map<String, String> localePkIdMap, ILocaleString value) {
								LocaleDynamicObjectCollection locale = (LocaleDynamicObjectCollection) obj.get("multilanguagetext");
								locale.beginInit();
								for (String localeId : localePkIdMap.keySet()) {
									locale.getOrCreateItemByLocaleId(localeId).set("pkid", localePkIdMap.get(localeId));
								}
								locale.endInit();
								obj.set(index, value);
							}
						});
					} else {
						// Without batch loading the column value becomes a locale string under the
						// current language; a null value yields an empty one.
						LocaleString localeString = new LocaleString();
						if (value != null) {
							localeString.setItem(langId, String.valueOf(value));
						}
						obj.set(fieldItem.index, localeString);
					}
				}
			}
			obj.endInit();
			rs = new ObjectRowSet();
			rs.obj = obj;
			rs.rows = new ArrayList<Object[]>();
			rs.rows.add(row);
			ret.add(obj);
			addedRowObjMap.put(rowKey, rs);
			if (curObjectRowSet == null) {
				curObjectRowSet = new FastLinkedList<ObjectRowSet>(rs);
				rootObjectRowSet = curObjectRowSet;
			} else {
				curObjectRowSet.next = new FastLinkedList<ObjectRowSet>(rs);
				curObjectRowSet = curObjectRowSet.next;
			}
			c++;
		}
		// Children are filled once all objects of this level exist, one child path at a time, each
		// object parsed from only its own rows with no limit.
		for (String subFullObjName : getSubFullObjNameList(fullObjName)) {
			for (curObjectRowSet = rootObjectRowSet; curObjectRowSet != null; curObjectRowSet = curObjectRowSet.next) {
				ObjectRowSet rs = curObjectRowSet.value;
				// 当前子对象，属性名最后一个部分。用，求值，设值
				String propertyName;
				if (fullObjName.length() == 0) {
					propertyName = subFullObjName;
				} else {
					propertyName = subFullObjName.substring(fullObjName.length() + 1);
				}
				Object value = null;
				// An object may already hold a collection for the property, such as an entry list;
				// children are then added into it and nothing is set.
				value = rs.obj.get(propertyName);
				DynamicObjectCollection cc = null;
				if (value instanceof DynamicObjectCollection) {
					cc = (DynamicObjectCollection) value;
				}
				DynamicObjectCollection subObjs = parse(rs.rows.iterator(), subFullObjName, cc, rs.obj, handlers, -1,
						rs.rows.size(), loadMultiLang);
				if (cc == null) {
					// Otherwise a multi-basedata property takes the whole collection, and a
					// reference takes the first child, or null when no row had a valid key.
					if (ORMConfiguration.isMulBasedataProp(set.dt.getProperty(propertyName))) {
						rs.obj.set(propertyName, subObjs);
					} else {
						rs.obj.set(propertyName, subObjs.isEmpty() ? null : subObjs.get(0));
					}
				}
			}
		}
		ret.endInit();
		return ret;
	}

}
