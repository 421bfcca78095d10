/*
 * Maps a complex property to the database: besides the property itself, it holds the type map of
 * the referenced type and the property that stores the reference id. Both start null until set.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 复杂属性与数据库结构的映射
 */
public class ComplexPropertyMap extends PropertyMap<IComplexProperty> {
	private DataEntityTypeMap complexPropertyTypeMap;
	private IDataEntityProperty refIdProperty;

	public DataEntityTypeMap getComplexPropertyTypeMap() {
		return complexPropertyTypeMap;
	}

	public void setComplexPropertyTypeMap(DataEntityTypeMap value) {
		complexPropertyTypeMap = value;
	}

	/**
	 * 引用的ID属性
	 */
	public IDataEntityProperty getRefIdProperty() {
		return refIdProperty;
	}

	public void setRefIdProperty(IDataEntityProperty value) {
		refIdProperty = value;
	}
}
