/*
 * Binder contract whose default method decides, for each property and serializer option, whether
 * that property is serialized.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public abstract interface IDataEntityBinder
{
  public default boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option)
  {
    	// Order matters. Properties typed ILocaleString are excluded first, even when simple.
    	// Other simple properties are always included. Complex and collection properties drop out
    	// only when the option excludes them, and anything else is included.
    	if(prop.getPropertyType()==ILocaleString.class){
    		return false;
    	}
    	
    if ((prop instanceof ISimpleProperty)) {
      return true;
    }
    if (!option.isIncludeComplexProperty()) {
      if ((prop instanceof IComplexProperty)) {
        return false;
      }
    }
    

    if (!option.isIncludeCollectionProperty()) {
      if ((prop instanceof ICollectionProperty)) {
        return false;
      }
    }
    return true;
  }
}
