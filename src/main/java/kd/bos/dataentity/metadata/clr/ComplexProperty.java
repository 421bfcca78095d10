/*
 * Describes a bean property that holds one nested entity. The constructor takes the name and the
 * reference-id property name from the complex annotation on the getter, and looks up the declared
 * property type in the shared type cache. isEmpty hands the current value to that type's own
 * emptiness check.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public final class ComplexProperty extends DataEntityProperty implements IComplexProperty
{

	private IDataEntityType complexType;
	private Class<?> propertyType;
    private String refIdPropertyName;

	public ComplexProperty(PropertyDescriptor propertyInfo, int ordinal)
	{
		super(propertyInfo,  ordinal);

		ComplexPropertyAttribute cpAtt = propertyInfo.getReadMethod().getAnnotation(ComplexPropertyAttribute.class);
		if (!cpAtt.name().isEmpty()) {
			name = cpAtt.name();
		}
		else {
            // Without an annotated name, the getter's first three characters are cut off, so
            // getOwner yields Owner.
            name = propertyInfo.getReadMethod().getName().substring(3);
		}
        this.propertyType = propertyInfo.getPropertyType();
        this.refIdPropertyName = cpAtt.refIdPropertyName();
        this.init();
	}

	private void init()
	{
		this.complexType = DataEntityType.getDataEntityType(propertyType);
	}

	@Override
	public IDataEntityType getComplexType()
	{
		return this.complexType;
	}

    @Override
    public String getRefIdPropName() {
        return refIdPropertyName;
    }

    @Override
	public boolean isEmpty(Object dataEntity)
	{
		Object v = this.getValue(dataEntity);
		return this.complexType.isEmpty(v);
	}

}
