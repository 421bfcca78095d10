/*
 * Reads a tree of JSON maps and lists into data entities described by IDataEntityType metadata.
 * readElement resolves or creates the target entity, then routes each key that names a property to
 * the simple, complex or collection reader, and the complex and collection readers call
 * readElement again for nested nodes. Action keywords in each node choose between setting,
 * resetting or nulling a value, editing a nested object, and adding, editing or removing
 * collection items by "oid". Entities implementing ISupportInitialize get beginInit as they are
 * read and are stacked, so endInitialize must be called after reading to end them. Value setters
 * are built once per property class and cached for the life of the reader.
 */
package kd.bos.dataentity.serialization;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.exception.SerializationException.SerializationExceptionData;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * The fields _binder, _isLocaleValueFull and _supportInitializeObjects used here are not declared
 * in this class and come from DcSerializerReader; the binder drives type lookup, instance creation
 * and error handling.
 */
final class DcJsonSerializerReaderImplement extends DcSerializerReader
{
	/**
	 * Holds one setter per property class, filled on first use by getSetValueAction.
	 */
	private HashMap<Class<?> , ISetJsonValueAction> _setValueActionsCache;

	/**
	 * Picks a base setter from the first matching branch: String, LocaleString (only when locale
	 * values are not full), Map or List, Enum, then generic conversion. An exact LocaleString
	 * class in full-locale mode then replaces it with a map-merging setter; every other type is
	 * offered to the binder, which may return a different action. A null result raises
	 * IllegalArgumentException.
	 */
	private ISetJsonValueAction createSetValueAction(final Class<?> propertyType)
    {
	    ISetJsonValueAction setValueFunc = null;
        if (String.class.isAssignableFrom(propertyType)) {
            setValueFunc = new ISetJsonValueAction()
            {
				public void apply(ISimpleProperty sp, Object jValue, Object obj) {
				    // Null stays null and anything else becomes its toString form, so a JSON
				    // number 5 is stored as "5".
				    String strXmlValue = (jValue == null) ? null : jValue.toString();
                    sp.setValue(obj, strXmlValue);
				}
            };
        }
        else if (LocaleString.class.isAssignableFrom(propertyType) && !_isLocaleValueFull) {
            setValueFunc = new ISetJsonValueAction()
            {
				public void apply(ISimpleProperty sp, Object jValue, Object obj) {
					// A single value is stored under the binder's current locale id. Any other
					// locales already in the LocaleString are kept, and null becomes an empty
					// string.
					String strXmlValue = (jValue == null) ? "" : jValue.toString();

                    LocaleString lv = (LocaleString)sp.getValue(obj);
                    if (lv == null) {
                        lv = new LocaleString();
                        sp.setValue(obj, lv);
                    }
                    lv.setItem(_binder.getLCId(), strXmlValue);
				}
            };
        }
        else if (Map.class.isAssignableFrom(propertyType) || List.class.isAssignableFrom(propertyType)) {
            setValueFunc = new ISetJsonValueAction()
            {
				public void apply(ISimpleProperty property, Object jValue, Object entity) {
					// The parsed map or list is stored as it is, with no conversion of its
					// elements.
					property.setValue(entity, jValue);
				}
            };
        }
        else if (Enum.class.isAssignableFrom(propertyType)) {
            setValueFunc = new ISetJsonValueAction()
            {
				public void apply(ISimpleProperty property, Object jValue, Object obj) {
					// valueOf needs the exact constant name; an unknown name or a null value
					// throws, and doSimplePropertyAction turns that into a serialization error.
					@SuppressWarnings({ "rawtypes", "unchecked" })
					Object enumValue = Enum.valueOf((Class<Enum>)propertyType, jValue.toString());
					property.setValue(obj, enumValue);
				}
            };
        }
        else {
            setValueFunc = new ISetJsonValueAction()
            {
                public void apply(ISimpleProperty sp, Object jValue, Object obj)
                {    
                    // A null value leaves the property unchanged, so clearing it needs the
                    // "setnull" action.
                    if (jValue == null) {
                        return;
                    }
                    // The class check never matches primitive property types, because jValue is
                    // always a boxed object, so the boolean and int cases below handle the parsed
                    // wrappers directly.
                    if (jValue.getClass() == propertyType) {
                        sp.setValue(obj, jValue);
                        return;
                    }
                    if(propertyType == boolean.class && jValue.getClass() == Boolean.class){
                    	sp.setValue(obj, jValue);
                    	return;
                    }
                    if(propertyType == Object.class){
                    	sp.setValue(obj, jValue);
                    	return;
                    }
                    // Dates are converted by ObjectConverter.DateConverter rather than
                    // ConvertUtils.
                    if(propertyType == Date.class){
                    	sp.setValue(obj, new ObjectConverter.DateConverter().convert(jValue));
                    	return;
                    }
                    if(propertyType == int.class && jValue.getClass() == Integer.class){
                    	sp.setValue(obj, jValue);
                    	return;
                    }
                    // Other mismatches go through commons-beanutils, so an Integer 5 for a Long
                    // property is stored as 5L.
                    sp.setValue(obj, ConvertUtils.convert(jValue, propertyType));
                }
            };
        }
	    
	    // In full-locale mode the JSON value is a map from locale id to text. Its entries
	    // overwrite matching locales in the existing or new LocaleString, and a non-map value is
	    // ignored. The binder is not consulted for this type.
	    if (_isLocaleValueFull && propertyType == LocaleString.class) {
	        setValueFunc = new ISetJsonValueAction()
            {
                public void apply(ISimpleProperty sp, Object jValue, Object obj) {
                    Map<String, String> values = (Map<String, String>)((jValue instanceof Map) ? jValue : null);
                    if (values != null) {
                        LocaleString val = (LocaleString)sp.getValue(obj);
                        if (val == null) {
                            val = new LocaleString();
                            sp.setValue(obj, val);
                        }
                        for (Entry<String, String> entry : values.entrySet()) {
                            val.setItem(entry.getKey(), entry.getValue());
                        }
                    }
                }
            };
	    }
	    else {
	        setValueFunc = _binder.bindJSONReadAction(propertyType, setValueFunc);
	    }
	    
        // The binder can return null, so this check is what makes the cached action non-null.
        if (setValueFunc == null) {
            throw new java.lang.IllegalArgumentException("BindReadDataAction");
        }
        return setValueFunc;
    }

    public DcJsonSerializerReaderImplement(DcBinder binder, boolean isLocaleValueFull)
	{
		super(binder, isLocaleValueFull);
		_setValueActionsCache = new HashMap<>();
	}
	
	/**
	 * With no entity, the type is bound from the node's name when it has one, otherwise the given
	 * dt is used. An instance is created unless the type is primitive, in which case null is
	 * returned. A passed-in entity uses its own type from the binder instead of dt.
	 */
	public Object readElement(Map<String, Object> token, IDataEntityType dt, Object entity)
	{
		String currentElementName = getElementName(token);
		
		if(entity == null) {
	        if (currentElementName != null) {
	            dt = bindToType(token, currentElementName, dt);
	        }
			if(dt.getFlag() != DataEntityTypeFlag.Primitive) {
				entity = _binder.createInstance(dt);
			}
		}
		else {
		    dt = getDataEntityType(entity);
		}
		
		// beginInit runs before any property is assigned, so the entity is in initialization mode
		// while it is filled.
		push(entity);
		if(dt.getFlag() != DataEntityTypeFlag.Primitive){
			IDataEntityProperty property = null;
			// Keys that match no property, such as "_Type_", are skipped. For each matching key
			// the readers are tried in order, and the first one that accepts the value wins.
			for(Entry<String, Object> read : token.entrySet()) {
				property = dt.getProperties().get(read.getKey());
				if (property == null) {
	                continue;
				}
	            if (readSimpleProperty(read.getValue(), (ISimpleProperty)((property instanceof ISimpleProperty) ? property : null), entity)) {
	                continue;
				}
	            if (readComplexProperty(read.getValue(), (IComplexProperty)((property instanceof IComplexProperty) ? property : null), entity)) {
	                continue;
	            }
	            // Reaching here means, for example, a complex property was given a scalar value:
	            // the complex reader rejects non-map tokens, and the collection reader returns
	            // false for a non-collection property, so an error is reported.
	            if (!readCollectionProperty(read.getValue(), (ICollectionProperty)((property instanceof ICollectionProperty) ? property : null), entity)) {
                    throwXmlException("??????",
                            String.format(ResManager.loadKDString("JSON节点中出现的属性%s，必须是简单属性、复杂或集合属性的一种。", "002016030013993", SubSystemType.BOS), property.getName()), new SerializationExceptionData(), null);			        
                }
			}
			
		}
		return entity;
	}
	
	/**
	 * Only ISupportInitialize entities are stacked. Parents are pushed before their children, so
	 * endInitialize ends children first.
	 */
	private void push(Object entity) {
	    ISupportInitialize initializable = (ISupportInitialize)((entity instanceof ISupportInitialize) ? entity : null);
	    if (initializable != null) {
	        initializable.beginInit();
	        _supportInitializeObjects.push(initializable);
	    }
	}
	
	/**
	 * Always accepts a simple property. The action comes from an "action" key directly in a map
	 * token, not from its "_Type_" map, and defaults to "setvalue". Scalar tokens always use
	 * "setvalue", and a map token is passed whole to the setter, which is how Map and full-locale
	 * values arrive.
	 */
	private boolean readSimpleProperty(Object token, ISimpleProperty property, Object entity)
	{
		if(property == null)
		{
			return false;
		}

		String action;
		if (token instanceof Map) {
			action = (String)((Map)token).get("action");
			if (action == null) {
				action = "setvalue";
			}
		}
		else {
			action = "setvalue";
		}
		
		doSimplePropertyAction(token, action, property, entity);
		return true;
	}

	private void doSimplePropertyAction(Object token, String action, ISimpleProperty property, Object entity)
	{
		if("setvalue".equals(action))
		{
			// Any runtime failure in conversion or assignment is rethrown as a
			// SerializationException through the binder. Its message carries the property name,
			// the type and the raw value.
			try
			{
				ISetJsonValueAction setValueAction = getSetValueAction(property.getPropertyType());
				setValueAction.apply(property, token, entity);
			}
			catch (RuntimeException ex) {
			    SerializationExceptionData exceptionData = new SerializationExceptionData();
	            throwXmlException("??????", String.format(ResManager.loadKDString("在赋值%s:%s的值'%s'时失败，%s", "002016030013999", SubSystemType.BOS), property.getName(), property.getPropertyType().getName(), String.valueOf(token), ex.getMessage()), exceptionData, ex);
			}
		}
		else if("reset".equals(action))
		{
			property.resetValue(entity);
		}
		else if("setnull".equals(action))
		{
			try
			{
				property.setValue(entity, null);
			}
			catch (RuntimeException ex) {
			    SerializationExceptionData exceptionData = new SerializationExceptionData();
                throwXmlException("??????", String.format(ResManager.loadKDString("在赋值%s:%s的值 Null 时失败，%s", "002016030014002", SubSystemType.BOS), property.getName(), property.getPropertyType().getName(), ex.getMessage()), exceptionData, ex);			    
			}
		}
		else
		{
		    SerializationExceptionData exceptionData = new SerializationExceptionData();
		    throwXmlException("??????", MessageFormat.format(ResManager.loadKDString("不能识别的属性操作符{0}", "002016030014005", SubSystemType.BOS), action), exceptionData, null);
		}
	}

	/**
	 * Only map tokens are accepted. The action is read from the node's "_Type_" map and defaults
	 * to "edit".
	 */
	private boolean readComplexProperty(Object token, IComplexProperty property, Object entity)
	{
		if(property == null)
		{
			return false;
		}
		
		if(!(token instanceof Map))
		{
			return false;
		}
		
		if(!(token instanceof Map) && (StringUtils.isEmpty(token.toString()) == false))
		{
			return false;
		}
		
		String action = "edit";

		@SuppressWarnings("unchecked")
        Map<String, Object> jObj = (Map<String, Object>)token;
		action = getAttributeValue(jObj, "action", action);
		
		doComplexPropertyAction(jObj, action, property, entity);
		
		return true;
	}

	/**
	 * "edit" reads into the current value, or into a new instance when it is null. The setter runs
	 * only for writable properties whose value object changed, so an object edited in place is not
	 * assigned again.
	 */
	private void doComplexPropertyAction(Map<String, Object> token, String action, IComplexProperty property, Object entity) {
		if("edit".equals(action))
		{
			Object currentValue = property.getValue(entity);
			Object newValue = readElement(token, property.getComplexType(), currentValue);

			if(!property.getReadOnly() && !ObjectUtils.nullSafeEquals(currentValue, newValue))
			{
				property.setValue(entity, newValue);
			}
		}
		else if("setnull".equals(action))
		{
			property.setValue(entity, null);
		}
		else
		{
		    SerializationExceptionData exceptionData = new SerializationExceptionData();
		    throwXmlException("??????", MessageFormat.format(ResManager.loadKDString("不能识别的属性操作符{0}", "002016030014005", SubSystemType.BOS), action), exceptionData, null);
		}
	}

	/**
	 * The token is treated as a list of maps, and each item's "_Type_" action defaults to "add". A
	 * null token leaves the collection untouched but still counts as handled.
	 */
	private boolean readCollectionProperty(Object token, ICollectionProperty property, Object entity)
	{
		if(property == null)
		{
			return false;
		}

        if (token != null) {
            for (Map<String, Object> item : ((List<Map<String, Object>>)token)) {
    			String action = getAttributeValue(item, "action", "add");
    			doCollectionPropertyAction(item, action, property, entity);
            }
        }
		
		return true;
	}

	private void doCollectionPropertyAction(Map<String, Object> item, String action, ICollectionProperty property, Object entity)
    {
		if("add".equals(action))
		{
			// A null entity makes readElement create a fresh item of the item type, or of the type
			// bound from the item's name. If safeGetList yields null, the item is read but not
			// stored.
			Object newItem = readElement(item, property.getItemType(), null);

			@SuppressWarnings("rawtypes")
			List list = safeGetList(property, "", entity);
			if(list != null) {
				@SuppressWarnings("unchecked")
                List<Object> objs = list;
				objs.add(newItem);
			}
		}
		else if("edit".equals(action))
		{
			Object findItem = null;
            // findItemRef is a shared out-holder, so its value is taken right after the call,
            // before any other lookup overwrites it.
            int index = findItemByOid(item, property, entity, findItemRef);
            findItem = findItemRef.argvalue;
			
			// Index -2 means the lookup could not run (no oid, no primary key or no list). Neither
			// branch runs for it; only -1, meaning not found, is reported.
			if(index >= 0) {
				// The found item is filled in place, so the return value is not needed.
				readElement(item, property.getItemType(), findItem);
			}
			else if(index == -1)
			{
			    SerializationExceptionData exceptionData = new SerializationExceptionData();
                throwXmlException("??????", ResManager.loadKDString("试图编辑的节点在现有集合中没有找到。", "002016030014008", SubSystemType.BOS), exceptionData, null);
			}
		}
		else if("remove".equals(action))
		{
            int index = findItemByOid(item, property, entity, findItemRef);
			if(index >= 0) {
	            @SuppressWarnings("rawtypes")
                List list = safeGetList(property, "", entity);
				list.remove(index);
			}
			else if(index == -1)
			{
                SerializationExceptionData exceptionData = new SerializationExceptionData();
                throwXmlException("??????", ResManager.loadKDString("试图删除的节点在现有集合中没有找到。", "002016030014011", SubSystemType.BOS), exceptionData, null);
            }
		}
		else
		{
		    SerializationExceptionData exceptionData = new SerializationExceptionData();
            throwXmlException("??????", MessageFormat.format(ResManager.loadKDString("不能识别的集合操作符{0}", "002016030014014", SubSystemType.BOS), action), exceptionData, null);
		}
	}

	/**
	 * Pops until the stack is empty, so each initializable entity read since the last call gets
	 * exactly one endInit, in reverse of the order it was read.
	 */
	public void endInitialize() {
	    while (_supportInitializeObjects.size() > 0) {
	        ISupportInitialize initObj = _supportInitializeObjects.pop();
	        initObj.endInit();
	    }
	}

	/**
	 * Reused by every findItemByOid call from this reader instead of allocating a holder each
	 * time.
	 */
	private RefObject<Object> findItemRef = new RefObject<Object>(null);
	
	/**
	 * Takes "oid" from the item's "_Type_" map and converts it to the collection item type's
	 * primary-key type. It then scans the list for the first non-null item whose own primary key
	 * equals it. For example, oid "1001" with a Long key becomes 1001L, and an item holding 1001L
	 * at position 2 returns 2 with itemRef set to that item.
	 */
	private int findItemByOid(Map<String, Object> srcItem, ICollectionProperty property, Object entity, RefObject<Object> itemRef) {
		
		String oid = getAttributeValue(srcItem, "oid", null);
		if (StringUtils.isEmpty(oid)) {
		    SerializationExceptionData exceptionData = new SerializationExceptionData();
		    throwXmlException("??????", ResManager.loadKDString("试图处理节点却没有指定oid", "002016030014017", SubSystemType.BOS), exceptionData, null);
			// These lines run only when the binder's ThrowException returns instead of throwing.
			itemRef.argvalue = null;return -2;
		}
		
		ISimpleProperty pk = property.getItemType().getPrimaryKey();
		if(pk == null) {
            SerializationExceptionData exceptionData = new SerializationExceptionData();
            throwXmlException("??????", MessageFormat.format(ResManager.loadKDString("需要处理的集合{0}其元素类型{1}没有定义主键。", "002016030014020", SubSystemType.BOS), property.getName(), property.getItemType().getName()), exceptionData, null);
			itemRef.argvalue = null;return -2;
		} 

		@SuppressWarnings("rawtypes")
		List list;
		Object convertedOid = convertFromString(pk, entity, oid);
		list = safeGetList(property, "", entity);
		if(list == null) {
		    itemRef.argvalue = null; return -2;
		}
		
		for (int i = 0 ; i < list.size() ; i++) {
            itemRef.argvalue = list.get(i);
			if (itemRef.argvalue != null) {
				// Each item's key is read through its own runtime type, which may differ from the
				// declared item type.
				pk = _binder.getDataEntityType(itemRef.argvalue).getPrimaryKey();
                Object itemOid = pk.getValue(itemRef.argvalue);
				if (ObjectUtils.nullSafeEquals(itemOid, convertedOid)) {
				    return i;
				}
			}
		}
		itemRef.argvalue = null;return -1;
	}

    /**
     * Values of a "_Type_" map are turned into string attributes for the binder. When the binder
     * finds no type, the fallback type is used if its bound name matches (case-insensitively when
     * the binder ignores case) or if it is a DynamicObjectType. A failure here is marked as not
     * ignorable.
     */
    private IDataEntityType bindToType(Map<String, Object> token, String name, IDataEntityType canUseType) {
        HashMap<String, String> attributes = new HashMap<String, String>();
        Object propValue = token.get("_Type_");
        if (propValue instanceof Map) {
            Map<String, Object> attrs = (Map<String, Object>)propValue;
            if (attrs != null) {
                for (Entry<String, Object> attr : attrs.entrySet()) {
                    attributes.put(attr.getKey(), attr.getValue().toString());
                }
            }   
        }
        
        IDataEntityType dt = _binder.bindToType(name, attributes); 
        if ((dt == null) && (canUseType != null)) {
            String canUseTypeName = _binder.bindToName(canUseType);
            boolean isEquals = false;
            if (_binder.isIgnoreCase()) isEquals = name.equalsIgnoreCase(canUseTypeName);
            else isEquals = name.equals(canUseTypeName);
            if (isEquals || (canUseType instanceof DynamicObjectType)) {
                dt = canUseType;
            }
        }
        if (dt == null) {
            SerializationExceptionData exceptionData = new SerializationExceptionData();
            exceptionData.setCanIgnore(false);
            throwXmlException("??????", String.format(ResManager.loadKDString("未能找到%s对应的数据类型，请检查是否Json字符串和类型注册", "014009000001751", SubSystemType.SL), name), exceptionData, null);
        }

        return dt;
    }

	private IDataEntityType getDataEntityType(Object entity)
	{
		return _binder.getDataEntityType(entity);
	}

	/**
	 * Whether this stops reading is decided by the binder's ThrowException, so callers may
	 * continue after it.
	 */
	private void throwXmlException(String code, 
	                               String message, 
	                               SerializationException.SerializationExceptionData data,
	                               RuntimeException innerException)
	{
		_binder.ThrowException(new SerializationException(code, message, data, innerException));
	}

	/**
	 * A string "_Type_" is itself the type name, for example {"_Type_":"Order"} gives "Order".
	 * Otherwise the "Name" attribute of a "_Type_" map is used, and the result is null when
	 * neither is present.
	 */
	private static String getElementName(Map<String, Object> obj)
	{
	    Object prop = obj.get("_Type_");
	    if (prop instanceof String) {
	        return (String)prop;
	    }
		return getAttributeValue(obj, "Name", null);
	}

	// Attributes are read from the nested "_Type_" map of the node.
	@SuppressWarnings("unchecked")
    private static String getAttributeValue(Map<String, Object> obj, String attName, String defaultValue)
	{
		assert(obj != null);
		assert(StringUtils.isNotEmpty(attName));

		String value = defaultValue;
		Object prop = obj.get("_Type_");
		if (prop instanceof Map) {
	        Map<String, Object> attrs = (Map<String, Object>)prop;
	        if (attrs != null) {
                // A missing key keeps defaultValue.
                Object attValue = attrs.get(attName);
                if (attValue != null) {
                    value = (String)attValue;
                }
	        }       
		}

		return value;
	}
	
	/**
	 * A miss creates and stores the action. This is consistent per reader because
	 * _isLocaleValueFull and the binder do not change after construction.
	 */
	private ISetJsonValueAction getSetValueAction(Class<?> propertyType) {
	    ISetJsonValueAction result = null;
	    if ((result = _setValueActionsCache.get(propertyType)) == null) {
	        result = createSetValueAction(propertyType);
	        _setValueActionsCache.put(propertyType, result);
	    }
	    return result;
	}
}
