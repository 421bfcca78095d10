/*
 * Wraps one DynamicObject so that subclasses can read its properties by name or by
 * DynamicProperty. Equality is by identity of the wrapped entity and also matches the bare entity
 * itself. The hash code is the entity's hash, or Integer.MIN_VALUE when no entity is set.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

/**
 动态实体视图
 */

public abstract class DynamicObjectView implements Serializable {

    private DynamicObject _dataEntity;

    protected DynamicObjectView() {

    }

    /**
     初始化一个动态实体视图的实例

     查询的实体对象
     */
    public DynamicObjectView(DynamicObject dataEntity) {
        if (dataEntity == null) {
            throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造实体视图DynamicObjectView失败,构造参数：实体dataEntity不能为空！", "014009000001650", SubSystemType.SL));
        }
        _dataEntity = dataEntity;
    }

    /**
     获取动态视图的实体
     */
    public final DynamicObject getDataEntity() {
        return _dataEntity;
    }

    /**
     * Accepts null, after which hashCode returns Integer.MIN_VALUE and GetValue returns null.
     */
    public final void setDataEntity(DynamicObject value) {
        _dataEntity = value;
    }

    /**
     返回所关联实体的哈希值
     */
    @Override
    public int hashCode() {
        if (_dataEntity == null) {
            return Integer.MIN_VALUE;
        }
        return _dataEntity.hashCode();
    }

    /**
     判断指定的对象是否与这个对象相等。

     对象
     */
    @Override
    public boolean equals(Object obj) {
        // Equal to another view wrapping the same instance, or to that DynamicObject itself;
        // comparison is by reference, not by content.
        DynamicObjectView other = (DynamicObjectView) (obj instanceof DynamicObjectView ? obj : null);
        if (other != null) {
            return other._dataEntity == _dataEntity;
        } else {
            DynamicObject other2 = (DynamicObject) (obj instanceof DynamicObject ? obj : null);
            if (other2 != null) {
                return other2 == _dataEntity;
            } else {
                return false;
            }
        }
    }

    /**
     获取动态实体的实体属性值

     实体属性
     */

    public <T> T GetValue(String propertyName) {
        DynamicProperty dp = null;
        RefObject<IDataEntityProperty> tempRef_dp = new RefObject<IDataEntityProperty>(dp);
        // tryGetValue fills the RefObject holder; a missing entity or an unknown name gives null
        // instead of an exception.
        boolean boolVar = getDataEntity() != null && getDataEntity().getDynamicObjectType().getProperties().tryGetValue(propertyName, tempRef_dp);
        // The cast assumes the property found by name is a DynamicProperty.
        dp = (DynamicProperty) tempRef_dp.argvalue;
        return boolVar ? GetValue(dp) : null;
    }

    /**
     获取动态实体的实体属性值

     实体属性
     */
    public <T> T GetValue(DynamicProperty property) {
        if (property == null || getDataEntity() == null) {
            return null;
        }
        // Reads through getDTValue with no ObjectConverter step, unlike DynamicObject.get. The
        // unchecked cast to T is only checked where the caller assigns the result.
        return (T) property.getDTValue(getDataEntity());
    }

}
