/*
 * Per-property metadata contract: it reads and writes a property's value on a given entity through
 * fast and normal accessor pairs, and reports the type, ordinal and read-only details.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata
{
	IDataEntityType getParent();
			
	Object getValueFast(Object dataEntity);
	
	void setValueFast(Object dataEntity, Object value);

	Object getValue(Object dataEntity);
	
	void setValue(Object dataEntity, Object value);
	
	Class<?> getPropertyType();

	boolean getReadOnly();
	
	int getOrdinal();
	
	boolean hasDefaultValue();
	
	/**
	 * 判断是否为空，考虑复杂类型、集合、多语。
	 */
	boolean isEmpty(Object dataEntity);
	
	@Override
	default boolean isJsonSerialize() {
		return true;
	}
	
	default String getTableGroup() {
	  return null;
	}
}
