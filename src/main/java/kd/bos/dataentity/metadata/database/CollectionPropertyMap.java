/*
 * Maps a collection property to the database: besides the property itself, it holds the type map
 * of the collection's items and the child-table column that holds the parent's key. Both start
 * null until set.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.ICollectionProperty;

/**
 * 集合属性与数据库结构的映射
 */
public class CollectionPropertyMap extends PropertyMap<ICollectionProperty> {
	private DataEntityTypeMap collectionItemPropertyTypeMap;
	private DbMetadataColumn parentColumn;

	public DataEntityTypeMap getCollectionItemPropertyTypeMap() {
		return collectionItemPropertyTypeMap;
	}

	public void setCollectionItemPropertyTypeMap(DataEntityTypeMap value) {
		collectionItemPropertyTypeMap = value;
	}

	/**
	 * 子表中关联父表主键的列
	 */
	public DbMetadataColumn getParentColumn() {
		return parentColumn;
	}

	public void setParentColumn(DbMetadataColumn value) {
		parentColumn = value;
	}
}
