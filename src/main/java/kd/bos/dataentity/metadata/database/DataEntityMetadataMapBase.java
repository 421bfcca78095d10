/*
 * getName and getAlias read from the mapped metadata, so a source must be set first or they throw
 * NullPointerException.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IMetadata;

/**
 * 实体元数据与数据库结构映射的基类，名称与别名取自映射的元数据
 */
public abstract class DataEntityMetadataMapBase<T extends IMetadata> {
	private T mapSource;

	protected T getMapSource() {
		return mapSource;
	}

	protected void setMapSource(T value) {
		mapSource = value;
	}

	public String getName() {
		return mapSource.getName();
	}

	public String getAlias() {
		return mapSource.getAlias();
	}
}
