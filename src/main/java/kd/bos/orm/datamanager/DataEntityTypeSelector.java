/*
 * select matches a path segment by name, ignoring case, checking simple properties first, then
 * complex ones, then collection ones. A simple property gives a column leaf; a complex or
 * collection property gives a selector one entity type deeper. getMapping returns the type's
 * table, so a path that ends at a complex or collection property yields that type's table.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.database.CollectionPropertyMap;
import kd.bos.dataentity.metadata.database.ComplexPropertyMap;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.SimplePropertyMap;

/**
 * 实体类型的路径选择：本身对应实体的表；简单属性对应列，复杂属性和集合属性进入其实体类型。
 */
public final class DataEntityTypeSelector extends PathSelector {
	private DataEntityTypeMap typeMap;

	public DataEntityTypeSelector(DataEntityTypeMap typeMap) {
		this.typeMap = typeMap;
	}

	@Override
	protected PathSelector select(String name) {
		for (SimplePropertyMap map : typeMap.getSimpleProperties()) {
			if (map.getDataEntityProperty().getName().equalsIgnoreCase(name)) {
				// A column is a leaf: any further segment returns null, so PathSelector fails the
				// whole path.
				return new PathSelector() {
					protected PathSelector select(String next) {
						return null;
					}

					protected Object getMapping() {
						return map.getDbColumn();
					}
				};
			}
		}
		for (ComplexPropertyMap map : typeMap.getComplexProperties()) {
			if (map.getDataEntityProperty().getName().equalsIgnoreCase(name)) {
				return new DataEntityTypeSelector(map.getComplexPropertyTypeMap());
			}
		}
		for (CollectionPropertyMap map : typeMap.getCollectionProperties()) {
			if (map.getDataEntityProperty().getName().equalsIgnoreCase(name)) {
				return new DataEntityTypeSelector(map.getCollectionItemPropertyTypeMap());
			}
		}
		// Returning null for an unknown name lets TryGetMaping report which property is missing.
		return null;
	}

	@Override
	protected Object getMapping() {
		return typeMap.getDbTable();
	}
}
