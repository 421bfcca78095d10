/*
 * Records, for an entity type, which simple properties hold the ids of referenced objects, grouped
 * by the property path where they occur. getReferenceSchema walks the type's complex and
 * collection properties recursively and builds one item per complex property that has a matching
 * id property. add checks each item before storing it under its path and id property, and
 * getItemsByPropertyPath reads the items for one path. Results are kept in a per-instance cache
 * keyed by entity type, and a type with no references yields null.
 */
package kd.bos.orm.datamanager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.IFunction;
import kd.bos.dataentity.entity.PropertyStockNode;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;

public final class DataEntityReferenceSchema {
	/**
	 * Property path ("" for the root) to id property to item; each id property appears at most
	 * once per path.
	 */
	private HashMap<String, HashMap<ISimpleProperty, DataEntityReferenceSchemaItem>> _dict;

	public DataEntityReferenceSchema() {
		_dict = new HashMap<String, HashMap<ISimpleProperty, DataEntityReferenceSchemaItem>>();
	}

	public void add(DataEntityReferenceSchemaItem item) {
		if (item == null) {
			throw new ORMArgInvalidException("??????",
				ResManager.loadKDString("扫描实体引用属性定义情况时添加元素失败，扫描结果不能为空！", "002032030001510",
					SubSystemType.BOS));
		}
		// A null path is stored as "", the same key getItemsByPropertyPath uses for a null path.
		if (item.getPropertyPath() == null) {
			item.setPropertyPath("");
		}

		if (item.getReferenceOidProperty() == null) {
			throw new ORMArgInvalidException("??????",
				ResManager.loadKDString("扫描实体引用属性定义情况时添加元素失败，引用属性[ReferenceOidProperty]不能为空！", "002032030001513",
					SubSystemType.BOS));
		}
		if (StringUtils.isEmpty(item.getReferenceTo())) {
			throw new ORMArgInvalidException("??????",
				ResManager.loadKDString("扫描实体引用属性定义情况时添加元素失败，引用属性指向[ReferenceTo]不能为空！", "002032030001516",
					SubSystemType.BOS));
		}

		// When the item carries a complex property with a type, that type needs a primary key of
		// the same property type as the id property so loaded objects can be matched by id, e.g. a
		// long id against a long primary key.
		if (item.getReferenceObjectProperty() != null && item.getReferenceObjectProperty().getComplexType() != null) {
			if (item.getReferenceObjectProperty().getComplexType().getPrimaryKey() == null) {
				throw new ORMDesignException("??????",
					MessageFormat.format(ResManager.loadKDString(
							"扫描实体引用属性定义情况时添加元素失败，携带值的复杂属性[{0}]必须包含主键，否则在加载时无法找到对应关系！",
							"002032030001519", SubSystemType.BOS),
						item.getReferenceObjectProperty().getName()));
			}
			if (item.getReferenceObjectProperty().getComplexType().getPrimaryKey().getPropertyType() != item
				.getReferenceOidProperty().getPropertyType()) {
				throw new ORMDesignException("??????",
					String.format(
						ResManager
							.loadKDString("扫描实体引用属性定义情况时添加元素失败，携带值的复杂属性[%s]主键类型和引用的类型不一致！",
								"002032030001522", SubSystemType.BOS),
						item.getReferenceObjectProperty().getName()));
			}
		}

		HashMap<ISimpleProperty, DataEntityReferenceSchemaItem> itemsByOid = null;
		if ((itemsByOid = _dict.get(item.getPropertyPath())) == null) {
			itemsByOid = new HashMap<ISimpleProperty, DataEntityReferenceSchemaItem>();
			_dict.put(item.getPropertyPath(), itemsByOid);
		}

		DataEntityReferenceSchemaItem existing = null;
		// A second item for the same id property under the same path is rejected rather than
		// overwriting the first.
		if ((existing = itemsByOid.get(item.getReferenceOidProperty())) != null) {
			throw new ORMDesignException("??????",
				String.format(
					ResManager.loadKDString("扫描实体引用属性定义情况时添加元素失败，要添加的属性[{%s]已经添加过了！",
							"002032030001525", SubSystemType.BOS),
					item.getReferenceOidProperty().getName()));
		}
		itemsByOid.put(item.getReferenceOidProperty(), item);
	}

	public Iterable<DataEntityReferenceSchemaItem> getItemsByPropertyPath(String propertyPath) {
		return getItemsByPropertyPath(propertyPath, false);
	}

	public Iterable<DataEntityReferenceSchemaItem> getItemsByPropertyPath(String propertyPath,
			boolean mustHaveReferenceObjectProperty) {
		// Returns a new list on each call; an unknown path gives an empty list, and with
		// mustHaveReferenceObjectProperty true, items without a complex property are skipped.
		if (propertyPath == null) {
			propertyPath = "";
		}

		Map<ISimpleProperty, DataEntityReferenceSchemaItem> itemMap = null;
		List<DataEntityReferenceSchemaItem> items = new ArrayList<DataEntityReferenceSchemaItem>();

		if ((itemMap = _dict.get(propertyPath)) != null) {
			for (DataEntityReferenceSchemaItem item : itemMap.values()) {
				if (mustHaveReferenceObjectProperty && item.getReferenceObjectProperty() == null)
					continue;
				else
					items.add(item);
			}
		}

		return items;
	}

	/**
	 * Instance field, so each schema object keeps its own cache; the key is dt alone, and
	 * onlyDbProperty is not part of it.
	 */
	private ObjectCache<IDataEntityType, DataEntityReferenceSchema> _cache = ObjectCache.create();
	private static final DataEntityReferenceSchema _empty = new DataEntityReferenceSchema();

	public DataEntityReferenceSchema getReferenceSchema(final IDataEntityType dt, final boolean onlyDbProperty) {
		if (dt == null) {
			throw new ORMArgInvalidException("??????",
				ResManager.loadKDString("分析一个指定的实体类型获取其引用定义情况失败，要分析的实体类型不能为空！", "002032030001528",
					SubSystemType.BOS));
		}
		DataEntityReferenceSchema result = _cache.getOrAdd(dt, new IFunction<IDataEntityType, DataEntityReferenceSchema>() {
			@Override
			public DataEntityReferenceSchema apply(IDataEntityType t) {
				DataEntityReferenceSchema schema = new DataEntityReferenceSchema();
				PropertyStockNode stack = new PropertyStockNode(dt);
				searchDataEntityReferenceSchema(dt, schema, stack, onlyDbProperty);
				if (schema._dict.isEmpty()) {
					// Types with no references share the static empty schema, which the size check
					// below turns into a null return.
					return _empty;
				} else {
					return schema;
				}
			}
		});
		if (result._dict.size() == 0) {
			return null;
		} else {
			return result;
		}
	}

	private static void searchDataEntityReferenceSchema(IDataEntityType dt, DataEntityReferenceSchema schema,
			PropertyStockNode stock, boolean onlyDbProperty) {
		// 查找所有的复杂属性，检查其有没有对应的Oid属性。
		for (IComplexProperty cp : dt.getProperties().getComplexProperties(false)) {
			DataEntityReferenceSchemaItem schemaItem = new DataEntityReferenceSchemaItem();
			// The complex property names the simple property holding its id; if none exists, no
			// item is added but the complex type is still searched.
			IDataEntityProperty dataEntityProperty = dt.getProperties().get(cp.getRefIdPropName());
			if (dataEntityProperty != null) {
				// The cast assumes the named id property is simple; any other kind throws
				// ClassCastException.
				ISimpleProperty sp = (ISimpleProperty)dataEntityProperty;
				schemaItem.setReferenceOidProperty(sp);
				schemaItem.setReferenceTo(cp.getName());
				schemaItem.setPropertyPath(stock.getPropertyPath());
				schemaItem.setReferenceObjectProperty(cp);
				schema.add(schemaItem);
			}

			if (cp.getComplexType() != null) {
				// stock.CreateNextNode extends the property path, so nested items are recorded
				// under the path of the complex property leading to them.
				searchDataEntityReferenceSchema(cp.getComplexType(), schema, stock.CreateNextNode(cp, cp.getComplexType()),
					onlyDbProperty);
			}
		}

		// Complex properties are read with false, while collection properties follow
		// onlyDbProperty; each collection's item type is searched under its own path node.
		for (ICollectionProperty colp : dt.getProperties().getCollectionProperties(onlyDbProperty)) {
			searchDataEntityReferenceSchema(colp.getItemType(), schema, stock.CreateNextNode(colp), onlyDbProperty);
		}
	}
}
