/*
 * Rebuilds data entities from the row form of a serialized map, where each entity is a list of
 * values indexed by property ordinal and may be followed by a state map. The map entry point first
 * reads the "ref" section, which switches on complex-property mapping. It then builds one
 * PropertyMap per property, and each one copies its slot into a fresh instance between beginInit
 * and endInit. Simple values pass through a type-specific converter, and collection slots recurse
 * into item rows. Complex slots hold ids that are resolved against the "ref" rows and cached per
 * type, so an id already built is reused.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;

import org.apache.commons.beanutils.ConvertUtils;
import org.codehaus.jackson.map.ObjectMapper;

class DataEntitySerializerReader {

    /**
     * Cache of built referenced objects, keyed by type extend name and then by id, so entities
     * that point to the same id share one instance.
     */
    private Map<String, Map<Object, Object>> refComplexPropertys = new HashMap<String, Map<Object, Object>>();

    /**
     * Raw rows from the "ref" section, keyed by type extend name and then by the id in string
     * form.
     */
    private Map<String, Map<Object, List<Object>>> refComplexPropertyData = new HashMap<String, Map<Object, List<Object>>>();

    private ObjectMapper mp = new ObjectMapper();

    /**
     * Full timestamp format, used for date strings longer than 10 characters and given to the
     * Jackson mapper by the map entry point.
     */
    private SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private SimpleDateFormat noTimeDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Stays false unless a map with a "ref" section was read; while false, getPropertyMaps leaves
     * complex properties out, so their slots are ignored.
     */
    private boolean includeComplexProperty = false;


    /**
     * The ref handling must run before getPropertyMaps, because that method reads
     * includeComplexProperty to decide whether complex properties get a mapper. When a ref section
     * is present the object cache is replaced, so objects built in an earlier call are not reused
     * for new ref data.
     */
    public Object readObject(IDataEntityType dt, Map<String, Object> mapObj) {
        mp.setDateFormat(DF);

        // Only the "data" and "ref" entries are read; the layout of the row comes from the type
        // passed in.
        List<Object> values = (List<Object>) mapObj.get("data");

        Object refDataObj = mapObj.get("ref");
        if (refDataObj != null) {
            includeComplexProperty = true;
            refComplexPropertyData = (Map<String, Map<Object, List<Object>>>) refDataObj;
            refComplexPropertys = new HashMap<String, Map<Object, Object>>();
        }

        return readObject(dt, values, getPropertyMaps(dt));
    }


    /**
     * Reads one row without a ref section, so complex properties are mapped only if an earlier
     * map-based call on this reader turned includeComplexProperty on.
     */
    public Object readObject(IDataEntityType dt, List<Object> values) {
        return readObject(dt, values, getPropertyMaps(dt));
    }

    private Object readObject(IDataEntityType currentDataEntityType, List<Object> values, List<PropertyMap> propMaps) {
        // The writer appends the state map as one extra slot, so a row one longer than the
        // property count, e.g. 6 values for 5 properties, carries state in its last slot.
        boolean hasState = values.size() == currentDataEntityType.getProperties().size() + 1;

        Object obj = currentDataEntityType.createInstance();
        // Every property is assigned, and the state applied, after beginInit and before endInit.
        if (ISupportInitialize.class.isInstance(obj))
            ((ISupportInitialize) obj).beginInit();

        for (PropertyMap p : propMaps)
            p.mapValue(obj, values);

        if (hasState && (obj instanceof DataEntityBase)) {
            // The slot may be null when no state was written; the entity then keeps the state it
            // was created with.
            Map<String, Object> state = (Map<String, Object>) values.get(values.size() - 1);
            if (state != null) {
                DataEntityBase dataEntityBase = (DataEntityBase) obj;
                setState(dataEntityBase.getDataEntityState(), state);
            }
        }

        if (ISupportInitialize.class.isInstance(obj))
            ((ISupportInitialize) obj).endInit();

        return obj;
    }

    /**
     * Builds the property maps once for the type and reuses them for every row. Each row must
     * describe a DynamicObject or the cast fails, and rows are appended to the given list, which
     * is also returned.
     */
    public List<DynamicObject> readCollection(List<DynamicObject> tCollecion, List<List<Object>> objs, IDataEntityType dt) {
        List<PropertyMap> propertyMaps = getPropertyMaps(dt);
        for (List<Object> vs : objs) {
            tCollecion.add((DynamicObject) readObject(dt, vs, propertyMaps));
        }
        return tCollecion;
    }

    private void setState(DataEntityState state, Map<String, Object> doc) {
        if (doc == null)
            return;

        // "isfromdb" must be present because the unboxing cast throws on a missing key; the writer
        // always puts it.
        boolean isfromdb = (boolean) doc.get("isfromdb");
        state.setFromDatabase(isfromdb);

        Map<String, Object> pksnapshots = (Map<String, Object>) doc.get("pksnapshots");
        if (pksnapshots != null) {
            state.setPkSnapshotSet(fromPkSnapshotSet(pksnapshots));
        }

        // Parsed JSON numbers arrive as Integer when they fit in 32 bits and as Long when larger,
        // so each flag word is widened to long.
        List<Object> bizChangedList = (List<Object>) doc.get("bizchanged");
        if (bizChangedList != null) {
            long[] bizChangeds = new long[bizChangedList.size()];
            for (int i = 0; i < bizChangedList.size(); i++) {
                Object v = bizChangedList.get(i);
                if (v instanceof Integer) {
                    bizChangeds[i] = (Integer) v;
                } else {
                    bizChangeds[i] = (Long) v;
                }
            }
            state.setBizChangeFlags(bizChangeds);
        }

        // Applies the same widening as for the business-change flags, here to the dirty-property
        // flags.
        List<Object> dirtyList = (List<Object>) doc.get("dirtyprops");
        if (dirtyList != null) {
            long[] dirtyprops = new long[dirtyList.size()];
            for (int i = 0; i < dirtyList.size(); i++) {
                Object v = dirtyList.get(i);
                if (v instanceof Integer) {
                    dirtyprops[i] = (Integer) v;
                } else {
                    dirtyprops[i] = (Long) v;
                }
            }
            state.setDirtyFlags(dirtyprops);
        }

        // The map is passed through as parsed, without converting its values.
        Map<String, Integer> StartRowIndexMap = (Map<String, Integer>) doc.get("startrow");
        if (StartRowIndexMap != null) {
            state.setEntryStartRowIndexMap(StartRowIndexMap);
        }
    }

    /**
     * Returns null for a missing or empty map, so an empty snapshot section leaves the state with
     * a null snapshot set. Each key is a table name, and its list holds that table's ids.
     */
    private PkSnapshotSet fromPkSnapshotSet(Map<String, Object> doc) {
        if (doc == null || doc.keySet().size() == 0)
            return null;

        PkSnapshotSet set = new PkSnapshotSet();
        set.Snapshots = new ArrayList<PkSnapshot>();
        for (Map.Entry<String, Object> table : doc.entrySet()) {
            PkSnapshot snap = new PkSnapshot();
            snap.TableName = table.getKey();
            List<?> oids = (List<?>) table.getValue();
            if (oids != null) {
                snap.Oids = new Object[oids.size()];
                for (int i = 0; i < snap.Oids.length; i++) {
                    Object v = oids.get(i);
                    // Integer ids are widened to Long, so an id such as 7 parsed as Integer
                    // becomes 7L, while strings and other types are kept as they are. A null list
                    // leaves Oids unset.
                    if (v instanceof Integer) {
                        snap.Oids[i] = (long) ((Integer) v);
                    } else {
                        snap.Oids[i] = v;
                    }
                }
            }
            set.Snapshots.add(snap);
        }
        return set;
    }

    /**
     * Builds one mapper per property, using the property ordinal as the slot index. Simple
     * properties typed as ILocaleString get no mapper, complex properties get one only while
     * includeComplexProperty is true, and collection properties always get one.
     */
    private List<PropertyMap> getPropertyMaps(IDataEntityType dt) {
        List<PropertyMap> propMaps = new ArrayList<>();
        for (IDataEntityProperty p : dt.getProperties()) {
            if (p instanceof ISimpleProperty) {
                if (p.getPropertyType() != ILocaleString.class) {
                    SimplePropertyMap prop = new SimplePropertyMap(p.getOrdinal(), p);
                    propMaps.add(prop);
                }
            } else if ((p instanceof IComplexProperty) && includeComplexProperty) {
                IComplexProperty cmp = (IComplexProperty) p;
                int index = p.getOrdinal();
                // When the complex property names a ref-id property that exists on the type, the
                // id is read from that property's slot, because the writer leaves the complex
                // property's own slot empty in that case. If the name is not found, the complex
                // property's own ordinal is kept.
                if (!StringUtils.isBlank(cmp.getRefIdPropName())) {
                    RefObject<IDataEntityProperty> ref_property = new RefObject<IDataEntityProperty>(null);
                    if (dt.getProperties().tryGetValue(cmp.getRefIdPropName(), ref_property)) {
                        index = ref_property.argvalue.getOrdinal();
                    }
                }
                ComplexPropertyMap prop = new ComplexPropertyMap(index, cmp);
                propMaps.add(prop);
            } else if (p instanceof ICollectionProperty) {
                CollectionPropertyMap prop = new CollectionPropertyMap(p.getOrdinal(), (ICollectionProperty) p);
                propMaps.add(prop);
            }
        }
        return propMaps;
    }

    /**
     * Copies one property's value from a row into a new entity.
     */
    private interface PropertyMap {
        void mapValue(Object obj, List<Object> values);
    }

    /**
     * Maps one simple property, picking its converter once per mapper from the declared property
     * type.
     */
    private class SimplePropertyMap implements PropertyMap {
        private int index;

        private IDataEntityProperty prop;

        private IConverter converter;

        public SimplePropertyMap(int ordinal, IDataEntityProperty p) {
            this.index = ordinal;
            this.prop = p;

            this.converter = getConverter(prop.getPropertyType());
        }

        /**
         * Types are tested in order, and boolean covers only the primitive. Any type not listed,
         * including Boolean, falls to Jackson conversion with the mapper this reader holds.
         */
        private IConverter getConverter(Class<?> typeCls) {
            if (typeCls == long.class || typeCls == Long.class)
                return getLongConverter();
            else if (typeCls == String.class)
                return value -> value;
            else if (typeCls == Date.class)
                return getDateConverter();
            else if (typeCls == int.class || typeCls == Integer.class)
                return getIntConverter();
            else if (typeCls == BigDecimal.class)
                return getBigDecimalConverter();
            else if (typeCls == boolean.class)
                return getBooleanConverter();
            else if (typeCls == List.class)
                return getListConverter();
            else if (typeCls == LocaleString.class)
                return getLocaleStringConverter();
            else if (Enum.class.isAssignableFrom(typeCls))
                return getEnumConverter(typeCls);
            else
                return value -> mp.convertValue(value, typeCls);
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        private IConverter getEnumConverter(Class<?> typeCls) {
            // The value must be the constant's name; an unknown name makes Enum.valueOf throw
            // IllegalArgumentException.
            return value -> Enum.valueOf((Class<Enum>) typeCls, (String) value);
        }

        /**
         * Each key/value pair of the map becomes one item of the new LocaleString.
         */
        private IConverter getLocaleStringConverter() {
            return value -> {
                if (value != null) {
                    Map<String, String> mapval = (Map<String, String>) value;
                    LocaleString val = new LocaleString();
                    for (Map.Entry<String, String> o : mapval.entrySet())
                        val.setItem(o.getKey(), o.getValue());
                    value = val;
                }
                return value;
            };
        }

        private IConverter getDateConverter() {
            return value -> {
                // Long values are epoch milliseconds, the form the writer emits for dates.
                if (value instanceof Long)
                    value = new Date((Long) value);
                else if (value instanceof String) {
                    String s = (String) value;
                    try {
                        // strings of at most 10 characters carry only the date part
                        if (s.length() <= 10)
                            value = noTimeDF.parse(s);
                        else
                            value = DF.parse(s);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException("日期格式不正确：" + value, e);
                    }
                }
                return value;
            };
        }

        /**
         * Widens small numbers, e.g. Integer 42 becomes 42L; values of any other type are returned
         * unchanged.
         */
        private IConverter getLongConverter() {
            return value -> {
                if (value.getClass() == Integer.class)
                    value = ((Integer) value).longValue();
                return value;
            };
        }

        /**
         * Strings, the form the writer uses for BigDecimal, are parsed exactly. A Double goes
         * through its string, so 0.1 becomes BigDecimal 0.1 rather than the long binary expansion
         * new BigDecimal(0.1) gives. Other types are returned unchanged.
         */
        private IConverter getBigDecimalConverter() {
            return value -> {
                if (value.getClass() == String.class)
                    value = new BigDecimal((String) value);
                else if (value.getClass() == Integer.class)
                    value = new BigDecimal((Integer) value);
                else if (value.getClass() == Long.class)
                    value = new BigDecimal((Long) value);
                else if (value.getClass() == Double.class)
                    value = new BigDecimal(value.toString());
                return value;
            };
        }

        private IConverter getIntConverter() {
            return value -> value;
        }

        private IConverter getBooleanConverter() {
            return value -> value;
        }

        private IConverter getListConverter() {
            return value -> {
                // Values that are not lists, such as arrays, are turned into a List by Jackson.
                if (!List.class.isAssignableFrom(value.getClass())) {
                    value = mp.convertValue(value, List.class);
                }
                return value;
            };
        }

        @Override
        public void mapValue(Object obj, List<Object> values) {
            // A null slot, including one the writer skipped, leaves the property at the value
            // createInstance gave it; converters therefore never receive null.
            Object value = values.get(index);
            if (value == null) {
                return;
            }
            value = converter.convert(value);
            prop.setValueFast(obj, value);
        }
    }

    /**
     * Fills a collection property from its slot, which holds one row per item.
     */
    private class CollectionPropertyMap implements PropertyMap {
        private int index;
        private ICollectionProperty prop;

        public CollectionPropertyMap(int ordinal, ICollectionProperty p) {
            this.index = ordinal;
            this.prop = p;
        }

        @Override
        public void mapValue(Object obj, List<Object> values) {
            List<List<Object>> objs = (List<List<Object>>) values.get(index);
            if (objs == null) {
                return;
            }
            // Items are appended to the collection the new entity already holds, and the property
            // maps for the item type are rebuilt for every row.
            List<Object> tobjs = (List<Object>) prop.getValue(obj);
            IDataEntityType dt = prop.getItemType();
            for (List<Object> vs : objs) {
                tobjs.add(readObject(dt, vs, getPropertyMaps(dt)));
            }
        }
    }

    /**
     * Gives the key under which referenced rows are grouped, using the same rule as the writer's
     * getExtendName so the keys match.
     */
    private String getExtendName(IDataEntityType dt) {
        if (dt instanceof DynamicObjectType) {
            return (((DynamicObjectType) dt).getExtendName());
        }
        return dt.getName();
    }

    /**
     * Resolves a complex property from the id found in its slot.
     */
    private class ComplexPropertyMap implements PropertyMap {
        private int index;
        private IComplexProperty prop;

        public ComplexPropertyMap(int ordinal, IComplexProperty p) {
            this.index = ordinal;
            this.prop = p;
        }

        @Override
        public void mapValue(Object obj, List<Object> values) {
            Object id = values.get(index);
            if (id != null) {
                Object cmpObj = null;

                String extendName = getExtendName(prop.getComplexType());
                // The cache is checked first, so an id of a type that was already built is reused
                // and shared by every entity that refers to it; the first miss for a type creates
                // that type's cache.
                Map<Object, Object> refObjs = refComplexPropertys.get(extendName);

                if (refObjs == null) {
                    refObjs = new HashMap<Object, Object>();
                    cmpObj = readComplexObject(id, extendName);
                    refObjs.put(id, cmpObj);
                    refComplexPropertys.put(extendName, refObjs);
                } else {
                    Object o = refObjs.get(id);
                    if (o == null) {
                        cmpObj = readComplexObject(id, extendName);
                        refObjs.put(id, cmpObj);
                    } else {
                        cmpObj = o;
                    }
                }
                prop.setValue(obj, cmpObj);
            }
        }

        private Object readComplexObject(Object id, String extendName) {
            Map<Object, List<Object>> refObjData = refComplexPropertyData.get(extendName);
            if (refObjData != null) {
                // Ref row keys are strings after JSON, so the id is converted first, e.g. 1001L is
                // looked up as "1001". Without ref rows for the type, the property is set to null.
                List<Object> refValues = refObjData.get(ConvertUtils.convert(id, String.class));
                return readObject(prop.getComplexType(), refValues, getPropertyMaps(prop.getComplexType()));
            }
            return null;
        }
    }

    @FunctionalInterface
    private interface IConverter {
        Object convert(Object value);
    }

}
