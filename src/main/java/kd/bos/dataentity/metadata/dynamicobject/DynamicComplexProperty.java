/*
 * Describes a property whose value is a single nested dynamic object of a given entity type. It
 * also holds a reference-id property name and a table group, which are only stored and returned.
 * The constructor replaces the declared value type with the entity type's class. Equality,
 * hashing, emptiness and cloning all take the nested type into account, and loadValue writes a
 * value straight into the entity's data storage.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject
/**
 * 动态复杂属性类型，本类型主要用于描述或定义动态复杂属性的结构与规则等。
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty, Serializable {
    private static final long serialVersionUID = -806975563270258135L;
    /**
     * Not checked by the constructor, so it may be null; only stored and exposed through
     * getRefIdPropName.
     */
    private String _refIdPropertyName;
    DynamicObjectType _dynamicComplexPropertyType;
    private String tableGroup;

    public DynamicComplexProperty() {
    }

    /**
     * 构造方法
     * 
     * @param name 属性名称。
     * @param refIdPropertyName 引用属性名称。
     * @param dynamicPropertyType 动态复杂属性中的动态实体，不能为空。
     * @param isReadonly 是否只读属性。
     */
    public DynamicComplexProperty(String name, String refIdPropertyName, DynamicObjectType dynamicPropertyType, boolean isReadonly) {
        // The DynamicObject.class passed here is replaced a few lines below once the entity type
        // is known to be non-null.
        super(name, DynamicObject.class, null, isReadonly);
        if (dynamicPropertyType == null) {
            throw new ORMArgInvalidException("???????", ResManager
                            .loadKDString(
                                    "构造动态实体复杂属性DynamicComplexProperty失败，构造参数：动态实体属性类型dynamicPropertyType不能为空！"
                                    , "014009000001699", SubSystemType.SL));
        }
        // The declared value type becomes whatever class the entity type reports from getClrType,
        // which may differ from DynamicObject.class.
        this._propertyType = dynamicPropertyType.getClrType();
        this._dynamicComplexPropertyType = dynamicPropertyType;
        this._refIdPropertyName = refIdPropertyName;
    }

    /**
     * 获取复杂属性的动态实体类型
     */
    @KSMethod
    @ComplexPropertyAttribute
    public IDataEntityType getComplexType() {
        return this._dynamicComplexPropertyType;
    }

    public void setComplexType(IDataEntityType dynamicObjectType) {
        this._dynamicComplexPropertyType = (DynamicObjectType) dynamicObjectType;
    }

    /***
     * 获取动态复杂属性中的动态实体。
     * 
     * @return  动态复杂属性中的动态实体。
     */
    @KSMethod
    public DynamicObjectType getDynamicComplexPropertyType() {
        return this._dynamicComplexPropertyType;
    }

    /**
     * Stores the value as-is in the entity's local storage, with no type check on value;
     * dataEntity must be a DynamicObject or the cast throws ClassCastException.
     */
    public void loadValue(Object dataEntity, Object value) {
        DynamicObject entity = (DynamicObject) dataEntity;
        entity.getDataStorage().setLocalValue(this, value);
    }

    /**
     * Cast is safe because DynamicMetadata.equals calls this only for an exact class match; both
     * name and nested type must be equal.
     */
    protected boolean isEquals(Object obj) {
        return (super.isEquals(obj)
                && this._dynamicComplexPropertyType.equals(((DynamicComplexProperty) obj)._dynamicComplexPropertyType));
    }

    /**
     * XOR of the base hash and the nested type hash, matching the two parts compared in isEquals.
     */
    public int createHashCode() {
        return super.createHashCode() ^ this._dynamicComplexPropertyType.hashCode();
    }

    @KSMethod
    @SimplePropertyAttribute
    public String getRefIdPropName() {
        return this._refIdPropertyName;
    }

    public void setRefIdPropName(String name) {
        this._refIdPropertyName = name;
    }

    @SimplePropertyAttribute
    public String getTableGroup() {
        return this.tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    @KSMethod
    public boolean isEmpty( Object dataEntity) {
        Object v = getValue(dataEntity);
        return this._dynamicComplexPropertyType.isEmpty(v);
    }

    
    /**
     * The nested type is deep-copied, while the reference-id name and table group strings are
     * shared with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        DynamicComplexProperty cloneProp = (DynamicComplexProperty) super.clone();
        if (this._dynamicComplexPropertyType != null) {
            cloneProp._dynamicComplexPropertyType = (DynamicObjectType) this._dynamicComplexPropertyType.clone();
        }
        return cloneProp;
    }
}
