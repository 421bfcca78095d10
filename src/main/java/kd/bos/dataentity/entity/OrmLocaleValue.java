/*
 * Presents one property of a locale row collection as a map from locale id to string. Single-key
 * reads and writes go straight to the collection through getValue and setValue for the wrapped
 * property. keySet, values and entrySet are taken from a new HashMap built on each call, so
 * editing them does not write back. The default item and toString use the current Lang as the key.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.lang.Lang;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * ORM实体类中的多语属性映射的类，可将ORM存储数据的多语方式转换成Metadata数据对象中的表示方式
 */
@KSObject
public class OrmLocaleValue implements ILocaleString , Serializable{
    private static final long serialVersionUID = -9019668015463680553L;

    /**
     * The collection supplies the locale rows, and the property picks which value of each row this
     * map exposes.
     */
    private LocaleDynamicObjectCollection _col;
    private IDataEntityProperty _inLocalProperty;

    @Override
    @KSMethod
    public String getLocaleValue() {
        return ILocaleString.super.getLocaleValue();
    }

    public OrmLocaleValue(LocaleDynamicObjectCollection col, DynamicSimpleProperty inLocaleProperty) {
        _col = col;
        _inLocalProperty = inLocaleProperty;
    }

    @Override
    public String getItem(String LcId) {
        return (String) _col.getValue(_inLocalProperty, LcId);
    }

    @Override
    public void setItem(String LcId, String stringValue) {
        _col.setValue(_inLocalProperty, LcId, stringValue);
    }

    @Override
    public int size() {
        // Counts rows in the collection, not non-null values of the property.
        return _col.size();
    }

    @Override
    public boolean isEmpty() {
        return _col.isEmpty();
    }

    /**
     * Only the boolean result of the lookup is used; no matched row is read back.
     */
    @Override
    public boolean containsKey(Object key) {
        RefObject<DynamicObject> obj = null;
        return _col.findByLocaleId((String) key, obj);
    }

    @Override
    public boolean containsValue(Object value) {
        return false;
    }

    @Override
    public String get(Object key) {
        return getItem((String) key);
    }

    @Override
    public String put(String key, String value) {
        setItem(key, value);
        return value;
    }

    /**
     * Clears the entry by writing null, and only when a value was present; the earlier value is
     * returned.
     */
    @Override
    public String remove(Object key) {
        String v = getItem((String) key);
        if (v != null) {
            setItem((String) key, null);
        }
        return v;
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        for(Map.Entry<? extends String, ? extends String> entry : m.entrySet()) {
            setItem(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        _col.clearValue(_inLocalProperty);
    }

    @Override
    public Set<String> keySet() {
        return getMap().keySet();
    }

    @Override
    public Collection<String> values() {
        return getMap().values();
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        return getMap().entrySet();
    }

    /**
     * Each row's "LocaleId" value becomes a key and its value for the wrapped property becomes the
     * map value, null included. If two rows share a locale id, the later row wins. An empty
     * collection gives an empty map.
     */
    private Map<String, String> getMap() {
        Map<String, String> map = new HashMap<>();
        if(_col.size() > 0) {
            IDataEntityProperty lcProp = _col.getDynamicObjectType().getProperty("LocaleId");
            for(DynamicObject o : _col) {
                map.put((String)lcProp.getValueFast(o), (String)_inLocalProperty.getValueFast(o));
            }
        }
        return map;
    }

    @Override
    public String toString() {
        return getDefaultItem();
    }

    @Override
    public String getDefaultItem() {
        return get(Lang.get().toString());
    }
}
