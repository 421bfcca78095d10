/*
 * Variant of the collection property that reports LocaleDynamicObjectCollection as its value type,
 * creates that class lazily for each owner, and reports false from isJsonSerialize.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.IDataStorage;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;

public class DynamicLocaleProperty
  extends DynamicCollectionProperty
{
  private static final long serialVersionUID = -1768878729357855498L;
  
  public DynamicLocaleProperty() {}
  
  public DynamicLocaleProperty(String localepropertyname, DynamicObjectType localeDt)
  {
    super(localepropertyname, localeDt);
  }

  /**
   * The two-argument constructor declares DynamicObjectCollection.class through its superclass, so
   * this override is what reports the locale collection class.
   */
  public Class<?> getPropertyType()
  {
    return LocaleDynamicObjectCollection.class;
  }
  
  /**
   * Beyond double-checked lazy creation, a stored collection that is empty and has no item type is
   * replaced with a fresh one bound to this property's item type; the stored value must be a
   * LocaleDynamicObjectCollection for the cast below.
   */
  public Object getDTValueFast(DynamicObject obj)
  {
    IDataStorage dataStorage = obj.getDataStorage();
    Object localValue = dataStorage.getLocalValue(this);
    if (localValue == null) {
      synchronized (obj) {
        localValue = dataStorage.getLocalValue(this);
        if (localValue == null) {
          localValue = new LocaleDynamicObjectCollection(this._collectionItemPropertyType, obj);
          dataStorage.setLocalValue(this, localValue);
        }
      }
    } else {
      LocaleDynamicObjectCollection coll = (LocaleDynamicObjectCollection)localValue;
      if ((coll.size() == 0) && (coll.getDynamicObjectType() == null)) {
        localValue = new LocaleDynamicObjectCollection(this._collectionItemPropertyType, obj);
        dataStorage.setLocalValue(this, localValue);
      }
    }
    return localValue;
  }
  
  public boolean isJsonSerialize()
  {
    return false;
  }
}
