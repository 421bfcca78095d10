/*
 * Turns a data entity into a map of plain values: "data" holds the entity as an array indexed by
 * property ordinal, "dt" an optional schema and "ref" the referenced objects. writeObject fills
 * the array and recurses into collection items and complex properties. Each referenced object is
 * written once into refComplexPropertys, keyed by type extend name and primary key, and only its
 * id stays in the row. The options decide whether the schema, the state slot and the ref section
 * are emitted, and the binder decides which properties are written.
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;

class DataEntitySerializerWriter {

    /**
     * Holds the referenced objects written so far and lives as long as the writer, so a later call
     * on the same writer also emits rows from earlier calls.
     */
    private Map<String, Map<Object, Object[]>> refComplexPropertys = new HashMap<String, Map<Object, Object[]>>();

    private DataEntitySerializerOption serOption;

    private IDataEntityBinder dataEntityBinder;

    public DataEntitySerializerWriter() {
        this(null);
    }

    public DataEntitySerializerWriter(DataEntitySerializerOption option) {
        if (option == null)
            this.serOption = new DataEntitySerializerOption();
        else
            this.serOption = option;

        this.dataEntityBinder = serOption.getDataEntityBinder();
    }

    /**
     * Entities that are not DynamicObject get their type from OrmUtils by class. The ref map is
     * filled while "data" is written, whatever the option, but it is emitted only when the option
     * is on.
     */
    public Map<String, Object> serializerToMap(Object dataEntity) {
        Map<String, Object> objMap = new HashMap<String, Object>();

        IDataEntityType dt;
        if (dataEntity instanceof DynamicObject) {
            dt = ((DynamicObject) dataEntity).getDataEntityType();
        } else {
            dt = OrmUtils.getDataEntityType(dataEntity.getClass());
        }
        if (serOption.isIncludeType())
            objMap.put("dt", writeObjectType(dt));

        objMap.put("data", writeObject(dataEntity, dt));

        if (serOption.isIncludeComplexProperty())
            objMap.put("ref", refComplexPropertys);

        return objMap;
    }

    // 目前只支持 属性名称类型和子元素类型
    private Map<String, Object> writeObjectType(IDataEntityType dt) {
        // Describes the type recursively: every property gets its name, and complex ("cmp") and
        // collection ("cp") properties also get their nested type.
        Map<String, Object> dtMap = new HashMap<String, Object>();
        dtMap.put("name", dt.getName());
        dtMap.put("extname", getExtendName(dt));
        List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
        dtMap.put("properties", props);

        for (IDataEntityProperty p : dt.getProperties()) {
            Map<String, Object> prop = new HashMap<String, Object>();
            prop.put("name", p.getName());

            if (p instanceof ISimpleProperty) {
                // simple properties carry only their name
            } else if (p instanceof IComplexProperty) {
                prop.put("type", "cmp");
                prop.put("dt", writeObjectType(((IComplexProperty) p).getComplexType()));
            } else if (p instanceof ICollectionProperty) {
                prop.put("type", "cp");
                prop.put("dt", writeObjectType(((ICollectionProperty) p).getItemType()));
            }
            props.add(prop);
        }
        return dtMap;
    }

    private String getExtendName(IDataEntityType dt) {
        if (dt instanceof DynamicObjectType) {
            return (((DynamicObjectType) dt).getExtendName());
        }
        return dt.getName();
    }


    private Object[] writeObject(Object dataEntity, IDataEntityType dt) {
        // The state takes one extra slot after the properties, and the reader detects it by the
        // row length.
        boolean bFlag = serOption.isIncludeDataEntityState() && (dataEntity instanceof DataEntityBase);
        Object[] values;
        if (bFlag) {
            values = new Object[dt.getProperties().size() + 1];
        } else {
            values = new Object[dt.getProperties().size()];
        }
        for (IDataEntityProperty p : dt.getProperties()) {
            // Properties the binder excludes leave a null slot, which the reader skips.
            if (!dataEntityBinder.isSerializProperty(p, serOption))
                continue;

            Object value = p.getValueFast(dataEntity);
            if (p instanceof ISimpleProperty) {
                // BigDecimal becomes its string so no precision is lost, and Date becomes epoch
                // milliseconds; the reader's converters turn both back.
                if (value instanceof BigDecimal) {
                    value = String.valueOf(value);
                } else if (value instanceof Date) {
                    value = ((Date) value).getTime();
                }
                values[p.getOrdinal()] = value;
            } else if (p instanceof IComplexProperty) {
                IComplexProperty cmp = (IComplexProperty) p;

                // The referenced object is always written into the ref map. Its id goes into this
                // slot only when no ref-id property is named, because otherwise that property's
                // own slot already holds the id.
                Object id = writeComplexProperty(value, (cmp).getComplexType());

                if (StringUtils.isBlank(cmp.getRefIdPropName()))
                    values[p.getOrdinal()] = id;

            } else if (p instanceof ICollectionProperty) {
                values[p.getOrdinal()] = writeCollectionProperty((List<?>) value, (((ICollectionProperty) p).getItemType()));
            }
        }
        if (bFlag) {
            Object entityState = writeDataEntityState(((DataEntityBase) dataEntity).getDataEntityState());
            if (entityState != null) {
                values[dt.getProperties().size()] = entityState;
            }
        }
        return values;
    }

    /**
     * The keys match what the reader's setState expects; the flag arrays are stored as they are
     * and come back as numeric lists after JSON.
     */
    private Map<String, Object> writeDataEntityState(DataEntityState state) {
        Map<String, Object> ret = new HashMap<String, Object>();

        boolean isfromdb = state.getFromDatabase();
        ret.put("isfromdb", isfromdb);
        ret.put("bizchanged", state.getBizChangeFlags());
        ret.put("dirtyprops", state.getDirtyFlags());

        PkSnapshotSet pksnapshots = state.getPkSnapshotSet();
        // Snapshots are written only when at least one exists, with each table name mapped to its
        // ids; a table name that appears twice keeps the later ids.
        if (pksnapshots != null && !pksnapshots.Snapshots.isEmpty()) {

            Map<String, Object> mapPk = new HashMap<String, Object>(pksnapshots.Snapshots.size());
            for (PkSnapshot pk : pksnapshots.Snapshots) {
                mapPk.put(pk.TableName, pk.Oids);
            }
            ret.put("pksnapshots", mapPk);
        }

        Map<String, Integer> StartRowIndexMap = state.getEntryStartRowIndexMap();
        if (StartRowIndexMap != null) {
            ret.put("startrow", StartRowIndexMap);
        }

        return ret;
    }

    /**
     * Writes one row per element, in list order.
     */
    public Object[] writeCollectionProperty(List<?> objs, IDataEntityType dt) {
        Object[] collection = new Object[objs.size()];
        int index = 0;
        for (Object dataEntity : objs) {
            collection[index] = writeObject(dataEntity, dt);
            index++;
        }
        return collection;
    }

    /**
     * A null reference gives a null id. Each primary key of a type is written once, and later
     * references return only the id, so a shared object appears once in the ref section.
     */
    private Object writeComplexProperty(Object dataEntity, IDataEntityType dt) {
        if (dataEntity == null) {
            return null;
        }
        String extendName = getExtendName(dt);
        Map<Object, Object[]> refObj = refComplexPropertys.get(extendName);

        if (refObj == null) {
            refObj = new HashMap<Object, Object[]>();
            refComplexPropertys.put(extendName, refObj);
        }

        Object id = dt.getPrimaryKey().getValue(dataEntity);
        if (!refObj.containsKey(id)) {
            Object[] values = writeObject(dataEntity, dt);
            refObj.put(id, values);
        }
        return id;
    }
}
