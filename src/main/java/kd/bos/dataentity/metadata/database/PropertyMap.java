/*
 * setDataEntityProperty stores the property both here and as the base's map source, so getName and
 * getAlias follow it.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 属性与数据库结构的映射
 */
public abstract class PropertyMap<T extends IDataEntityProperty> extends DataEntityMetadataMapBase<T> {
	protected T _source;

	public T getDataEntityProperty() {
		return _source;
	}

	public void setDataEntityProperty(T value) {
		_source = value;
		setMapSource(value);
	}
}
