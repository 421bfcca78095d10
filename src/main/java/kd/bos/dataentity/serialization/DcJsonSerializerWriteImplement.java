/*
 * Turns a data entity into nested Map and List values ready for JSON, either in full or as the
 * difference from a base entity. writeObject is the recursive core. writeObjectElement first
 * records a "_Type_" header in the map; the header holds the type name, any binder attributes and,
 * for actions other than add, the action name and the primary key as "oid". Each property then
 * goes to the simple, complex or collection writer. The compare writers emit only changed values
 * plus action markers, and collections are matched with ListSync into add, edit and remove
 * entries. isNeedWrite drops maps that hold nothing but the header, so unchanged children
 * disappear from the output.
 */
package kd.bos.dataentity.serialization;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.DefaultSyncFunction;
import kd.bos.dataentity.IListSyncFunction;
import kd.bos.dataentity.ListSync;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.LocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;

/**
 * The binder, the complex-property switch and the locale switch come from DcSerializerWrite; this
 * class only keeps the isCData holder, which one instance reuses across every convertToString
 * call.
 */
class DcJsonSerializerWriteImplement extends DcSerializerWrite {
    /**
     * Compare mode resets this holder to false before each string conversion, but full mode passes
     * it on without resetting it.
     */
    private RefObject<Boolean> isCData = new RefObject<>(false);//标记是否为CData

    public DcJsonSerializerWriteImplement(DcBinder binder, boolean serializeComplexProperty,
                                          boolean isLocaleValueFull) {
        super(binder, serializeComplexProperty, isLocaleValueFull);
    }

    /**
     * A null action lets writeObjectElement treat a missing base entity as an add, so the root
     * header carries no action or oid.
     */
    public final Map<String, Object> serialize(IDataEntityType dt, Object currentEntity,
                                               Object baseEntity) {
        return writeObject(dt, currentEntity, baseEntity, null);
    }

    private Map<String, Object> writeObject(IDataEntityType currentEntityType,
                                            Object currentEntity,
                                            Object baseEntity,
                                            DcAction action) {
        // The entity is needed for the runtime type lookup and for every property read that
        // follows.
        if (currentEntity == null) {
            throw new IllegalArgumentException("currentEntity");
        }
        Map<String, Object> serObj = new HashMap<String, Object>();
        // write type info(optional)
        currentEntityType = writeObjectElement(currentEntityType, currentEntity, baseEntity, action, serObj);
        // When shouldCompare accepts the type and base, only differences are written; otherwise
        // every property is written in full.
        if (shouldCompare(currentEntityType, baseEntity))
        {
            // foreach ISimplePropertys and CollectionPropertys
            if (currentEntityType.getFlag() != DataEntityTypeFlag.Primitive) {
                for (IDataEntityProperty p : currentEntityType.getProperties()) {

                    // With the binder's DB-only option on, properties marked DB-ignored never
                    // reach the output.
                    if ((_binder.getOnlyDbProperty() && p.isDbIgnore()))
                        continue;

                    {
                        // Simple properties are checked first. A complex property is skipped when
                        // complex serialization is off, because it is not a collection and so
                        // falls through the last check as well.
                        ISimpleProperty sp = (ISimpleProperty) ((p instanceof ISimpleProperty) ? p : null);
                        if (sp != null) {
                            writeSimpleProperties(serObj, sp, currentEntity, baseEntity);
                            continue;
                        }
                    }
                    {
                        IComplexProperty cpx = (IComplexProperty) ((p instanceof IComplexProperty) ? p : null);
                        if (cpx != null && this._serializeComplexProperty) {
                            writeComplexProperties(serObj, cpx, currentEntity, baseEntity);
                            continue;
                        }
                    }
                    {
                        ICollectionProperty cp = (ICollectionProperty) ((p instanceof ICollectionProperty) ? p : null);
                        if (cp != null) {
                            writeCollectionProperties(serObj, cp, currentEntityType, currentEntity, baseEntity);
                        }
                    }
                }
            }
        } else //全量写入
        {
            // A primitive entity gets no property entries, so its map holds only what
            // writeObjectElement put there.
            if (currentEntityType.getFlag() == DataEntityTypeFlag.Primitive) {
                writePrimitiveObject(currentEntityType, currentEntity);
            } else {
                for (IDataEntityProperty p : currentEntityType.getProperties()) {

                    if ((_binder.getOnlyDbProperty() && p.isDbIgnore()))
                        continue;

                    {
                        ISimpleProperty sp = (ISimpleProperty) ((p instanceof ISimpleProperty) ? p : null);
                        if (sp != null) {
                            writeSimpleProperties_S(serObj, sp, currentEntity);
                            continue;
                        }
                    }
                    {
                        IComplexProperty cpx = (IComplexProperty) ((p instanceof IComplexProperty) ? p : null);
                        if (cpx != null && this._serializeComplexProperty) {
                            writeComplexProperties_S(serObj, cpx, currentEntity);
                            continue;
                        }
                    }
                    {
                        ICollectionProperty cp = (ICollectionProperty) ((p instanceof ICollectionProperty) ? p : null);
                        if (cp != null) {
                            writeCollectionProperties_S(serObj, cp, currentEntity);
                        }
                    }
                }
            }
        }
        // The binder sees the finished map for every entity, nested ones included, before it is
        // returned to the caller.
        _binder.afterWriteJsonObject(currentEntity, baseEntity, serObj);
        return serObj;
    }

    private String writePrimitiveObject(IDataEntityType dt, Object value) {
        return String.valueOf(value);
    }

    /**
     * Builds the "_Type_" header in a separate map, folds it into serObj, and returns the resolved
     * type for the caller to use.
     */
    private IDataEntityType writeObjectElement(IDataEntityType dt, Object entity, Object baseEntity, DcAction action, Map<String, Object> serObj) {

        Map<String, Object> arrObj = new HashMap<String, Object>();

        IDataEntityType newDt = _binder.getDataEntityType(entity);
        // The binder's runtime type wins whenever it is non-null and differs from the declared
        // one.
        if (newDt != null && !newDt.equals(dt)) {
            dt = newDt;
        }

        arrObj.put("Name", _binder.bindToName(dt));

        // A type that is still null after the binder lookup means the entity cannot be described,
        // so serialization stops here.
        if (dt == null) {
            throw new ORMDesignException("??????", MessageFormat.format(ResManager.loadKDString("实体{0}必须实现IDataEntityBase才能进行序列化操作。",
                    "002016030014035", SubSystemType.BOS), entity.getClass().getName()));
        }

        Map<String, String> attributes = _binder.getDataEntityAttributes(entity);

        // Binder attributes go into the header beside Name; an attribute keyed "Name" replaces the
        // bound name.
        if (attributes != null) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                arrObj.put(attribute.getKey(), attribute.getValue());
            }
        }

        ISimpleProperty pk = dt.getPrimaryKey();
        String pkValue = null;

        // pkValue stays null when there is no primary key or its value is null.
        if (pk != null) {
            Object pkTemp = pk.getValue(entity);
            if (pkTemp != null) {
                pkValue = this.convertToString(pk, entity, pkTemp);
            }
        }

        // An entity written with no base and no explicit action counts as an add.
        if (baseEntity == null && action == null) {
            action = DcAction.ListAction_Add;
        }

        // Add entries carry no action or oid. An edit header holds Name, action and oid, and the
        // assert expects a non-empty key there.
        if (action != null && !DcAction.ListAction_Add.equals(action)) {
            arrObj.put("action", action.getActionName());
            assert (StringUtils.isNotEmpty(pkValue));
            arrObj.put("oid", pkValue);
        }

        // Name is always present, so a header with nothing else collapses to a plain string. For
        // example, {"Name":"Order"} becomes "_Type_":"Order", while a header that also has action
        // and oid stays a map.
        if (arrObj.size() > 0) {
            if (arrObj.size() == 1 && arrObj.containsKey("Name")) {
                serObj.put("_Type_", arrObj.get("Name"));
            } else {
                serObj.put("_Type_", arrObj);
            }
        }

        return dt;
    }


    /**
     * Writes one simple property in compare mode; a value that equals the base value under the
     * type's equality function is left out entirely.
     */
    private void writeSimpleProperties(Map<String, Object> serObj, ISimpleProperty property, Object currentEntity,
                                       Object baseEntity) {

        Object currentValue = property.getValue(currentEntity);
        Object baseValue = property.getValue(baseEntity);

        IBindEqualsFunc equalsFunc = getEqualsFunc(property.getPropertyType());
        if (equalsFunc.equals(currentValue, baseValue)) {
            return;
        }

        // A value cleared since the base is written as {"action": SetNull name}, not as a JSON
        // null.
        if (currentValue == null) {
            Map<String, Object> action = new HashMap<>();
            action.put("action", DcAction.PropertyAction_SetNull.getActionName());
            serObj.put(property.getName(), action);
        } else if (!_binder.isSerializeDefaultValue() && !property.shouldSerializeValue(currentEntity)) {
            Map<String, Object> action = new HashMap<>();
            action.put("action", DcAction.PropertyAction_Reset.getActionName());
            serObj.put(property.getName(), action);
        } else if (property.getPropertyType() == String.class || currentValue instanceof LocaleString) {
            isCData.argvalue = false;
            String valueToString = convertToString(property, currentEntity, currentValue, isCData);

            serObj.put(property.getName(), valueToString);
        } else {
            serObj.put(property.getName(), currentValue);
        }
    }

    /**
     * Full mode writes a property only when the binder serializes defaults or the property says
     * its value should be serialized.
     */
    private void writeSimpleProperties_S(Map<String, Object> serObj, ISimpleProperty property, Object entity) {
        if (_binder.isSerializeDefaultValue() || property.shouldSerializeValue(entity)) {
            Object value = property.getValue(entity);
            if (null == value) {
                Map<String, Object> action = new HashMap<>();
                action.put("action", DcAction.PropertyAction_SetNull.getActionName());
                serObj.put(property.getName(), action);
            } else if (property.getPropertyType() == String.class || value instanceof LocaleValue) {
                // A LocaleValue is stored whole when the locale-full switch is on; otherwise only
                // the item for the binder's LCId is stored.
                if (value instanceof LocaleValue && _isLocaleValueFull)
                    serObj.put(property.getName(), value);
                else if (value instanceof LocaleValue)
                    serObj.put(property.getName(), ((LocaleValue) value).getItem(_binder.getLCId()));
                else {
                    String valueToString = convertToString(property, entity, value, this.isCData);
                    // A string that converts to null is written as "", so full mode never emits a
                    // null string.
                    valueToString = (valueToString == null ? "" : valueToString);
                    serObj.put(property.getName(), valueToString);
                }
            } else {
                serObj.put(property.getName(), value);
            }
        }
    }

    /**
     * A complex property cleared since the base gets the bare SetNull action name as its value,
     * unlike the action map used for simple properties; if both values are null, nothing is
     * written.
     */
    private void writeComplexProperties(Map<String, Object> serObj, IComplexProperty property,
                                        Object currentEntity, Object baseEntity) {

        Object currentValue = property.getValue(currentEntity);
        Object baseValue = property.getValue(baseEntity);

        if (currentValue == null) {
            if (baseValue != null) {
                serObj.put(property.getName(), DcAction.PropertyAction_SetNull.getActionName());
            }
        } else {
            // Recurses with the base's child as the new base. When that child is null, writeObject
            // treats the value as an add.
            Map<String, Object> value = writeObject(property.getComplexType(), currentValue, baseValue, null);
            // A child map holding only its header means nothing changed, so the property is left
            // out.
            if (!isNeedWrite(value))
            {
                return;
            }
            serObj.put(property.getName(), value);
        }
    }

    /**
     * Compares a collection property. A current list that is null but had a base writes SetNull, a
     * list with no base is written as all adds, and two lists are synchronised item by item.
     */
    private void writeCollectionProperties(Map<String, Object> serObj, ICollectionProperty property,
                                           final IDataEntityType currentEntityType,
                                           Object currentEntity,
                                           Object baseEntity) {
        Object currentValue = property.getValue(currentEntity);
        Object baseValue = property.getValue(baseEntity);

        if (currentValue == null) {
            if (baseValue != null) {
                serObj.put(property.getName(), DcAction.PropertyAction_SetNull.getActionName());
            }
        } else if (baseValue == null) {
            writeCollectionProperty(serObj, property, currentValue);
        } else //两个都不为空，则按顺序比较
        {
            final ICollectionProperty p = property;
            // The message prefix is built only when one of the errors below is actually raised.
            final ISupplier<String> getMessage = new ISupplier<String>() {
                @Override
                public String get() {
                    return MessageFormat.format(ResManager.loadKDString("在序列化对象{0}的集合属性{1}时，",
                            "002016030014038", SubSystemType.BOS), currentEntityType.getName(), p.getName());
                }
            };
            // Both sides must be java.util.List; any other collection type stops serialization
            // with an OrmException.
            final List<Object> currentList = (List<Object>) ((currentValue instanceof List<?>) ? currentValue : null);
            if (currentList == null) {
                throw new OrmException("WriteCollectionProperties", getMessage.get() + MessageFormat.format(ResManager.loadKDString("发现其(当前列表)属性的返回类型{0}不支持IEnumerable接口。",
                        "002016030014041", SubSystemType.BOS), property.getPropertyType().getName()));
            }

            final List<Object> baseList = (List<Object>) ((baseValue instanceof List<?>) ? baseValue : null);

            if (baseList == null) {
                throw new OrmException("WriteCollectionProperties",
                        getMessage.get()
                                + MessageFormat.format(ResManager.loadKDString("发现其（基列表）属性的返回类型{0}不支持IEnumerable接口。",
                                "002016030014044", SubSystemType.BOS), property.getPropertyType().getName()));
            }

            List<Object> lstvalue = new ArrayList<>();
            // ListSync drives these callbacks. equals pairs current and base items, update writes
            // an edit entry, add writes an add entry, and remove writes a remove entry; all of
            // them append to lstvalue in callback order.
            IListSyncFunction<Object, Object> syncFunc = new DefaultSyncFunction<Object, Object>() {
                @Override
                public boolean equals(Object s, Object t) {
                    return listItemEquatable(currentList, baseList, s, t, getMessage);
                }

                @Override
                public void update(Object s, Object t) {
                    writeEditObject(lstvalue, p.getItemType(), s, t);
                }

                @Override
                public void add(List<Object> col, Object item) {
                    writeAddObject(lstvalue, p.getItemType(), item);
                }

                @Override
                public Object create(Object o) {
                    return o;
                }

                @Override
                public void remove(List<Object> col, Object item, int index) {
                    writeRemoveObject(lstvalue, item);
                }
            };
            ListSync.Sync(currentList, baseList, syncFunc, true);

            // When no item produced an entry, the collection property is left out of the map.
            if (lstvalue.size() > 0) {
                serObj.put(property.getName(), lstvalue);
            }
        }
    }

    /**
     * The entry is written with the Edit action, so its header carries action and oid. If no
     * property changed, the map holds only _Type_ and is dropped.
     */
    private void writeEditObject(List<Object> jarray, IDataEntityType currentEntityType,
                                 Object currentEntity, Object baseEntity) {
        Map<String, Object> val = writeObject(currentEntityType, currentEntity, baseEntity, DcAction.ListAction_Edit);
        if (isNeedWrite(val)) {
            jarray.add(val);
        }
    }

    /**
     * Add entries are always kept, even when the new item has no serializable properties.
     */
    private void writeAddObject(List<Object> jarray, IDataEntityType currentEntityType, Object currentEntity) {
        Map<String, Object> val = writeObject(currentEntityType, currentEntity, null, DcAction.ListAction_Add);
        jarray.add(val);
    }

    /**
     * A removed item becomes {"_Type_": {"action": Remove name, "oid": key string}}. Its type must
     * have a primary key, because pk is used without a null check.
     */
    private void writeRemoveObject(List<Object> jarray, Object t) {
        IDataEntityType dt = _binder.getDataEntityType(t);

        ISimpleProperty pk = dt.getPrimaryKey();

        Map<String, Object> obj = new HashMap<String, Object>();
        Map<String, Object> value = new HashMap<String, Object>();

        value.put("action", DcAction.ListAction_Remove.getActionName());
        value.put("oid", convertToString(pk, t, pk.getValue(t)));
        obj.put("_Type_", value);
        jarray.add(obj);
    }

    private void writeCollectionProperties_S(Map<String, Object> serObj, ICollectionProperty property, Object entity) {
        Object value = property.getValue(entity);
        writeCollectionProperty(serObj, property, value);
    }

    /**
     * Values that are not a List, and empty lists, leave the property out; each item is written
     * with a null base and the Add action.
     */
    private void writeCollectionProperty(Map<String, Object> serObj, ICollectionProperty property, Object value) {
        List<?> listValue = (List<?>) ((value instanceof List<?>) ? value : null);
        if (listValue != null && listValue.size() > 0) {
            List<Object> arrValue = new ArrayList<>();
            for (Object item : listValue) {
                arrValue.add(writeObject(property.getItemType(), item, null, DcAction.ListAction_Add));
            }
            serObj.put(property.getName(), arrValue);
        }
    }

    /**
     * Full mode for a complex value: it is written with no base and no action, and dropped when it
     * yields only a header.
     */
    private void writeComplexProperties_S(Map<String, Object> serObj, IComplexProperty property, Object entity) {
        Object value = property.getValue(entity);
        if (value != null) {
            Map<String, Object> jvalue = writeObject(property.getComplexType(), value, null, null);
            if (!isNeedWrite(jvalue))
            {
                return;
            }
            serObj.put(property.getName(), jvalue);
        }
    }

    /**
     * Returns false for an empty map, or for a one-entry map whose only key is a non-null
     * "_Type_"; anything else, non-maps included, returns true. For example, {"_Type_":"Order"}
     * gives false, {"_Type_":"Order","Qty":3} gives true, and {"Qty":3} also gives true because
     * its _Type_ lookup is null.
     */
    public static boolean isNeedWrite(Object value) {
        if (value instanceof Map<?, ?>) {
            Map<String, Object> objValue = (Map<String, Object>) value;
            if (objValue.size() == 1) {
                Object typeValue = objValue.get("_Type_");
                if (typeValue != null) {
                    return false;
                }
            } else if (objValue.size() == 0) {
                return false;
            }
        }

        return true;
    }
}
