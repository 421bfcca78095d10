/*
 * isJsonSerialize defaults to true, so metadata is serialized unless an implementer overrides it;
 * clone is redeclared so callers can clone through this interface.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 元数据的公共接口：实体类型与属性都有名称与别名（数据库中的表名或字段名）
 */
public interface IMetadata extends Cloneable {

	String getName();

	String getAlias();

	/**
	 * Null when no display name is defined.
	 */
	default LocaleString getDisplayName() {
		return null;
	}

	boolean isDbIgnore();

	Object clone() throws CloneNotSupportedException;

	default boolean isJsonSerialize() {
		return true;
	}
}
