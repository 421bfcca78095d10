/*
 * Wraps one JavaBean property as entity metadata and calls its getter and setter by reflection.
 * Its fields come from the PropertyDescriptor at construction, and parent is left for the owning
 * type to assign. The simple, complex and collection subclasses replace the name and supply
 * isEmpty, which this base class refuses.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.DefinedDbIgnoreAttribute;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

public class DataEntityProperty implements IDataEntityProperty, IMetadata, DefinedDbIgnoreAttribute
{

    @Override
    public boolean hasDefaultValue() {
        return false;
    }

    @Override
	public Object getValueFast(Object dataEntity){
		return this.getValue(dataEntity);
	}

	/**
	 * A null entity is rejected before any call. Reflection failures, including exceptions thrown
	 * inside the getter, are rethrown as OrmException carrying this property's name.
	 */
	public final Object getValue(Object dataEntity)
	{
		if (dataEntity == null) {
			throw new ORMDesignException("??????", ResManager.loadKDString("CLR实体获取属性值失败，实体对象不能为空！", "014009000001671", SubSystemType.SL));
		}

		try {
			return readMethod.invoke(dataEntity);
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new OrmException(this.getName(), e.getMessage(), e);
		}
	}

	protected Method readMethod;
	private Method writeMethod;
	private int ordinal;
	protected String name;
	private boolean isDbIgnore;
	/**
	 * Package-private so the owning DataEntityType can set it while building its property list; it
	 * stays null for properties built elsewhere, such as the state accessor with ordinal -1.
	 */
	IDataEntityType parent;

	// 属性类型
	private Class<?> propertyType;

	/**
	 * The read-only check runs before the null check, so a property without a setter fails the
	 * same way whatever entity is passed.
	 */
	public final void setValue(Object dataEntity, Object value)
	{
		if (writeMethod == null) {
			throw new ORMDesignException("", "属性只读");
		}

		if (dataEntity == null) {
			throw new ORMDesignException("??????", ResManager.loadKDString("CLR实体设置属性值失败，要设置的实体对象不能为空！", "014009000001672", SubSystemType.SL));
		}
		
		try {
			writeMethod.invoke(dataEntity,value);
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException e) {
			throw new OrmException(this.getName(), e.getMessage(), e);
		}

	}

    @Override
	public final void setValueFast(Object dataEntity, Object value)
	{
		this.setValue(dataEntity,  value);
	}

	public DataEntityProperty(PropertyDescriptor propertyInfo, int ordinal)
	{
		this.ordinal = ordinal;
		this.readMethod = propertyInfo.getReadMethod();
		this.writeMethod = propertyInfo.getWriteMethod();
		this.propertyType = propertyInfo.getPropertyType();
		// The default name is the bean property name; subclasses may overwrite it from their
		// annotation.
		this.name = propertyInfo.getName();
	}

	public final Class<?> getPropertyType()
	{
		return propertyType;
	}
	
	// 是否只读
    @Override
	public final boolean getReadOnly()
	{
		// A property is read-only exactly when the descriptor had no setter.
		return writeMethod == null;
	}

	/**
	 * 顺序号
	 */
	@Override
	public final int getOrdinal()
	{
		return ordinal;
	}
	
	/**
	 * 是否非数据库字段
	 */
	@Override
	public boolean isDefinedDbIgnoreAttribute(){
		return false;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	public String getAlias()
	{
		return null;
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	@Override
	public boolean isDbIgnore()
	{
		return this.isDbIgnore;
	}

	@Override
	public IDataEntityType getParent()
	{
		return this.parent;
	}

	public void setDbIgnore(boolean value)
	{
		this.isDbIgnore = value;
	}


	@Override
	public boolean isEmpty(Object dataEntity)
	{
		// The base class cannot judge emptiness and always throws; DataEntityType.isEmpty calls
		// this on every property, so each property kind it builds must override it.
		throw new OrmException("####", "not support!!!");
	}

}
