/*
 * Holds the flags and the binder that tell the serializer which parts of a data entity to include,
 * each with a getter and a setter.
 */
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption
{
	
    /**
     * By default only collection-valued properties are on; type, complex properties and entity
     * state are off. The binder starts as an anonymous IDataEntityBinder that overrides nothing.
     */
    public DataEntitySerializerOption()
    {
    	includeType = false;
        includeComplexProperty = false;
        includeCollectionProperty = true;
        includeDataEntityState = false;
        dataEntityBinder = new IDataEntityBinder() {
		};
    }

    /**
     * 是否序列化数据类型
     */
    private boolean includeType;
    /**
     * 是否序列化值为DynamicObject的属性
     */
    private boolean includeComplexProperty;

    /**
     * 是否序列化值为DynamicObjectCollection的属性
     */
    private boolean includeCollectionProperty;

    /**
     * 是否序列化对象状态
     */
    private boolean includeDataEntityState;
    
    /**
     * It can be replaced through setDataEntityBinder, which stores whatever it is given, null
     * included.
     */
    private IDataEntityBinder dataEntityBinder;

    
    public boolean isIncludeType() {
		return includeType;
	}
	public void setIncludeType(boolean includeType) {
		this.includeType = includeType;
	}
	public boolean isIncludeComplexProperty() {
		return includeComplexProperty;
	}
	public void setIncludeComplexProperty(boolean includeComplexProperty) {
		this.includeComplexProperty = includeComplexProperty;
	}
	public boolean isIncludeDataEntityState() {
		return includeDataEntityState;
	}
	public void setIncludeDataEntityState(boolean includeDataEntityState) {
		this.includeDataEntityState = includeDataEntityState;
	}
	public boolean isIncludeCollectionProperty() {
		return includeCollectionProperty;
	}
	public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
		this.includeCollectionProperty = includeCollectionProperty;
	}
	
	public IDataEntityBinder getDataEntityBinder() {
		return dataEntityBinder;
	}
	public void setDataEntityBinder(IDataEntityBinder dataEntityBinder) {
		this.dataEntityBinder = dataEntityBinder;
	}
	
}
