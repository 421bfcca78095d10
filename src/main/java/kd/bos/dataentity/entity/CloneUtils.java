/*
 * Copies data entities using their type metadata, creating each new object through its type and
 * recursing into complex properties and collection items. CopyData does the work in order. It
 * copies simple values, or the whole storage for a same-type dynamic object. It optionally resets
 * the primary key and marks the copy dirty. Then it rebuilds complex and collection properties
 * with newly cloned children. The two constructor flags stay fixed for the instance. One is passed
 * to every property query to filter properties; the other controls primary-key clearing.
 */
package kd.bos.dataentity.entity;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;

public final class CloneUtils
{
    private boolean isOnlyDbProperty ;
    /**
     * Applies to the top-level clone, to writable complex values that are not db-ignored, and to
     * every collection item, however deep.
     */
    private boolean _clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty,boolean clearPrimaryKeyValue)
    {
    	isOnlyDbProperty = onlyDbProperty;
    	_clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityBase dataEntity)
    {
        // The type is taken from the entity itself, not supplied by the caller.
        IDataEntityType dt = dataEntity.getDataEntityType();
        return clone(dt, dataEntity);
    }

    public Object clone(IDataEntityType dt,Object dataEntity)
    {
    	return clone(dt,dataEntity,_clearPrimaryKeyValue);
    }
  
 
    
    /**
     * The explicit flag lets nested calls override the instance setting. A null source gives a
     * null copy without creating an instance.
     */
    private Object clone(IDataEntityType dt, Object dataEntity,boolean clearPrimaryKeyValue) {
		if (dataEntity == null)
		{
		    return null;
		}

		Object newEntity = dt.createInstance();
		CopyData(dt, dataEntity, newEntity, clearPrimaryKeyValue);
		return newEntity;
	}
    
    
    private  void CopyData(IDataEntityType dt,Object dataEntity,Object newEntity,boolean clearPrimaryKeyValue)
    {
    	// Both types default to dt and are replaced by each object's own type when it exposes one.
    	// Properties are enumerated from dt but looked up by name in the source type, so a source
    	// of another type contributes only the names it shares.
    	IDataEntityType dtOld = dt;
    	IDataEntityType dtNew = dt;

        if (dataEntity instanceof IDataEntityBase)
        {
        	dtOld = ((IDataEntityBase)dataEntity).getDataEntityType();
        }
        if (newEntity instanceof IDataEntityBase )
        {
        	dtNew = ((IDataEntityBase)newEntity).getDataEntityType();
        }

        IDataEntityProperty dpOldProp = null;

        //同类型的动态对象：直接复制数据存储
        if (dataEntity instanceof DynamicObject && dtOld == dtNew)
        {
            ((DynamicObject)newEntity).setDataStorage(((DynamicObject)dataEntity).getDataStorage().memberClone());
        }
        else
        {
            //基础类型。
            for (ISimpleProperty sp : dt.getProperties().getSimpleProperties(isOnlyDbProperty))
            {
            	// TryGetOldProperty sets the reference to null before each lookup, so a name
            	// missing from the source never reuses the previous property's match.
            	RefObject<IDataEntityProperty> oldPropRef = new RefObject<IDataEntityProperty>(dpOldProp);
                TryGetOldProperty(sp, dtOld, oldPropRef);
                dpOldProp = oldPropRef.argvalue;
                // Read-only properties, and properties the source type lacks, keep whatever value
                // createInstance gave them.
                if (!sp.getReadOnly() && dpOldProp != null)
                {
                    
                    sp.setValue(newEntity, dpOldProp.getValue(dataEntity));
                }
                
            }
            
        }

        //清除主键并把新对象标记为脏
        if (clearPrimaryKeyValue)
        {
			// When clearing is on, the key is reset and the whole new entity is marked dirty. This
			// also happens after a wholesale storage copy.
			ISimpleProperty pk = dt.getPrimaryKey();
			if (pk != null)
			{
				pk.resetValue(newEntity);
            
			}
			dtNew.setDirty(newEntity, true);
        }

        //基础资料
        for (IComplexProperty cpx : dt.getProperties().getComplexProperties(isOnlyDbProperty))
        {
            // Complex properties that name a ref-id property are skipped by this loop.
            if (!StringUtils.isBlank(cpx.getRefIdPropName()))
            {
                continue;
            }

            
            RefObject<IDataEntityProperty> oldPropRef = new RefObject<IDataEntityProperty>(dpOldProp);
            TryGetOldProperty(cpx, dtOld, oldPropRef);
            dpOldProp = oldPropRef.argvalue;
            
            Object cpxValue = dpOldProp == null ? null : dpOldProp.getValue(dataEntity);
            if (cpxValue != null)
            {
                // The value's runtime type is preferred over the property's declared complex type.
                IDataEntityBase cpxEntity = (cpxValue instanceof IDataEntityBase) ? cpxValue instanceof IDataEntityBase ? (IDataEntityBase)cpxValue : null : null;
                IDataEntityType cpxType = null;
                if(cpxEntity != null)
                	cpxType = cpxEntity.getDataEntityType();
                else
                	cpxType = cpx.getComplexType();
                // A read-only complex property cannot be replaced. The data is copied into the
                // object the new entity already holds, with primary-key clearing off for it.
                if (cpx.getReadOnly())
                {
                    Object cpxNewValue = cpx.getValue(newEntity);
                    if (cpxNewValue == null)
                    {
                        throw new ORMDesignException("??????", ResManager.loadKDString("哦，真不幸，只读的属性却返回了NULL值。", "014009000001633", SubSystemType.SL));

                    }
                    CopyData(cpxType, cpxValue, cpxNewValue, false);
                }
                else
                {
                	
                	Object cpxNewValue = null;
                	// Db-ignored values never have their key cleared. Other values follow the
                	// instance flag rather than this call's parameter, so they are cleared even
                	// under a read-only parent that was copied with false.
                	if(cpx.isDbIgnore())
                	{
                		cpxNewValue = clone(cpxType, cpxValue,false);
                	}
                	else
                	{
                		cpxNewValue = clone(cpxType, cpxValue,_clearPrimaryKeyValue);          				
                	}
                    cpx.setValue(newEntity, cpxNewValue);
                }
            }
        }

        //集合属性
        for (ICollectionProperty colp : dt.getProperties().getCollectionProperties(isOnlyDbProperty))
        {
            RefObject<IDataEntityProperty> oldPropRef = new RefObject<IDataEntityProperty>(dpOldProp);
            TryGetOldProperty(colp, dtOld, oldPropRef);
            dpOldProp = oldPropRef.argvalue;

            Object colpValue = dpOldProp == null ? null : dpOldProp.getValue(dataEntity);
            // A source collection that is absent or null is skipped, leaving the target's
            // collection as it is.
            if (colp == null || colpValue == null)
            {
                continue;
            }
            
            Iterable<?> colpListValue = (colpValue instanceof Iterable) ? (colpValue instanceof Iterable ? (Iterable<?>)colpValue : null) : null;
            if (colpListValue == null)
            {
                throw new ORMDesignException("??????", ResManager.loadKDString("哦，真不幸，集合的属性返回值不支持枚举。", "014009000001634", SubSystemType.SL));
            }
            // For dynamic objects the stored value of this collection is set to null before the
            // getter below is read.
            if (newEntity instanceof DynamicObject)
            {
                ((DynamicObject)newEntity).getDataStorage().setLocalValue(colp,null);
            }
            
            // When the target has no collection, a writable property gets a new instance of its
            // declared type set on it. A read-only one throws instead.
            Object colpNewValue = colp.getValue(newEntity);
            if (colpNewValue == null)
            {
                if (colp.getReadOnly())
                {
                    throw new ORMDesignException("??????", ResManager.loadKDString("哦，真不幸，集合的属性返回值为null。", "014009000001635", SubSystemType.SL));
                }
                
                colpNewValue = TypesContainer.createInstance(colp.getPropertyType());
                colp.setValue(newEntity, colpNewValue);
            }
            List<Object> colpNewListValue = (colpNewValue instanceof List) ? (colpNewValue instanceof List ? (List)colpNewValue : null) : null;
            if (colpNewListValue == null)
            {
                throw new ORMDesignException("??????", ResManager.loadKDString("哦，真不幸，集合的属性返回值不支持IList。", "014009000001636", SubSystemType.SL));
            }
            // Cleared first, so the target ends up holding only clones of the source items, in
            // source order.
            colpNewListValue.clear();

            for (Object item : colpListValue)
            {
                // Each item's runtime type wins over the declared item type. Items go through the
                // public clone, so the instance's key-clearing flag applies to them.
                IDataEntityBase itemAsEntity = (item instanceof IDataEntityBase) ? (item instanceof IDataEntityBase ? (IDataEntityBase)item : null) : null;
                IDataEntityType itemType = null;
                if (itemAsEntity == null)
                {
                    itemType = colp.getItemType();
                }
                else
                {
                    itemType = itemAsEntity.getDataEntityType();
                }
                
                colpNewListValue.add(clone(itemType, item));
            }
          
        }
    }

    
    /**
     * The result comes back through the reference, which is null whenever no property is found.
     * Callers read only that reference, not the boolean.
     */
    private boolean TryGetOldProperty(IDataEntityProperty dp, IDataEntityType dtOldData, RefObject<IDataEntityProperty> dpOldProperty)
    {
        dpOldProperty.argvalue = null;
        if (dtOldData == null || dp == null)
        {
            return false;
        }
      
         return dtOldData.getProperties().tryGetValue(dp.getName(), dpOldProperty);
        
    }
}
