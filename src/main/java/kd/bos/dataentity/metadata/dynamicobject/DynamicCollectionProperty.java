/*
 * Describes a property whose value is a collection of dynamic objects that all share one item
 * type. The collection is created lazily for each owning object the first time it is read, and is
 * cached in that owner's data storage so later reads return the same instance. Equality, hash
 * code, emptiness and cloning each combine the base property behaviour with the item type. Two
 * such properties with the same name but different item types are therefore unequal, and a clone
 * gets its own copy of the item type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataStorage;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty, Serializable {
    private static final long serialVersionUID = -6911455240133718950L;

    /**
     * Item type of every element, handed to each newly created collection and given the parent in
     * setParent; the no-arg constructor leaves it null until setItemType is called.
     */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicCollectionProperty() {
    }

    /**
     * The value type is declared as DynamicObjectCollection and true is passed as the read-only
     * flag; a null item type fails at construction with ORMArgInvalidException rather than later
     * on first read.
     */
    public DynamicCollectionProperty(String name, DynamicObjectType dynamicItemPropertyType) {
        super(name, DynamicObjectCollection.class, null, true);
        if (dynamicItemPropertyType == null) {
            throw new ORMArgInvalidException("???????", ResManager
                            .loadKDString(
                                    "构造动态集合属性DynamicCollectionProperty失败，构造参数：动态实体属性类型dynamicItemPropertyType不能为空！"
                                    , "014009000001697", SubSystemType.SL));
        }
        this._collectionItemPropertyType = dynamicItemPropertyType;
    }

    /**
     * Same check as the two-argument constructor, but the caller chooses the declared value type.
     */
    public DynamicCollectionProperty(String name, DynamicObjectType dynamicItemPropertyType, Class<?> collectionType) {
        super(name, collectionType, null, true);
        if (dynamicItemPropertyType == null) {
            throw new ORMArgInvalidException("???????", ResManager
                            .loadKDString(
                                    "构造动态集合属性DynamicCollectionProperty失败，构造参数：动态实体属性类型dynamicItemPropertyType不能为空！"
                                    , "014009000001697", SubSystemType.SL));
        }
        this._collectionItemPropertyType = dynamicItemPropertyType;
    }

    @Override
    public Object getDTValueFast(DynamicObject obj) {
        IDataStorage dataStorage = obj.getDataStorage();
        Object localValue = dataStorage.getLocalValue(this);
        // 双重检查，延迟创建集合
        if (localValue == null)
            synchronized (obj) {
                // Read again under the lock because another thread may have stored a collection
                // between the unlocked read and acquiring the lock; without it, two callers could
                // each store a different collection.
                localValue = dataStorage.getLocalValue(this);
                if (localValue == null) {
                    // The new collection is bound to the item type and to obj as its owner, then
                    // stored so the next call returns this same instance.
                    localValue = new DynamicObjectCollection(this._collectionItemPropertyType, obj);
                    dataStorage.setLocalValue(this, localValue);
                }
            }
        return localValue;
    }

    @ComplexPropertyAttribute
    public IDataEntityType getItemType() {
        return this._collectionItemPropertyType;
    }

    public void setItemType(IDataEntityType itemType) {
        this._collectionItemPropertyType = (DynamicObjectType) itemType;
    }

    /**
     * The item type's parent is set to the same parent as this property, so it points at the
     * owning entity type and not at this property; the item type must already be set.
     */
    void setParent(IDataEntityType parent) {
        super.setParent(parent);
        this._collectionItemPropertyType._parent = parent;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return this._collectionItemPropertyType;
    }

    /**
     * Only reached from DynamicMetadata.equals after an exact class match, so the cast holds; both
     * the name and the item type must match.
     */
    protected boolean isEquals(Object obj) {
        return (super.isEquals(obj)
                && this._collectionItemPropertyType.equals(((DynamicCollectionProperty) obj)._collectionItemPropertyType));
    }

    /**
     * XOR of the base hash and the item type hash, consistent with isEquals comparing both.
     */
    public int createHashCode() {
        return super.createHashCode() ^ this._collectionItemPropertyType.hashCode();
    }

    /**
     * Empty when the value is null, is an empty collection, or every row is empty according to the
     * item type; e.g. two rows both empty gives true, while the first non-empty row returns false
     * at once. A value that is not a DynamicObjectCollection also counts as empty.
     */
    public boolean isEmpty( Object dataEntity) {
        Object items = getValue(dataEntity);
        if (items == null)
            return true;
        if (items instanceof DynamicObjectCollection) {
            DynamicObjectCollection objs = (DynamicObjectCollection) items;
            if (objs.size() == 0)
                return true;
            for (Object item : objs) {
                if (!this._collectionItemPropertyType.isEmpty(item))
                    return false;
            }
        }
        return true;
    }

  
    /**
     * The item type is deep-copied so that changes to the clone's item type leave the original
     * untouched.
     */
    public Object clone() throws CloneNotSupportedException {
        DynamicCollectionProperty cloneProp = (DynamicCollectionProperty) super.clone();
        if (this._collectionItemPropertyType != null) {
            cloneProp._collectionItemPropertyType = (DynamicObjectType) this._collectionItemPropertyType.clone();
        }
        return cloneProp;
    }
}
