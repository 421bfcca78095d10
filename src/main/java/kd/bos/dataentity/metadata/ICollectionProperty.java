/*
 * Child-entity collection property; entries are required unless isEntryMustInput is overridden.
 */
package kd.bos.dataentity.metadata;

/**
 * 子实体集合属性
 */
public interface ICollectionProperty extends IDataEntityProperty
{
	/**
	 * 子实体集合的子实体类型
	 */
	IDataEntityType getItemType();
	
	default boolean isEntryMustInput() {
		return true;
	}
}
