/*
 * Holds one business entity's field values in a storage object whose slots are addressed by each
 * property's ordinal. The DynamicObjectType given at construction defines the set of properties.
 * Reads and writes by name, ordinal or property object all resolve to an IDataEntityProperty and
 * go through its getValueFast, setValueFast or setValue methods. Reads are passed through
 * ObjectConverter to the property's declared type. Names containing '.' or ']' are treated as
 * paths and walked segment by segment across nested DynamicObjects, Maps, Lists and plain Java
 * objects using reflection. Each property-change event records the changed ordinal in a lazily
 * created bit set before the event reaches the base class.
 */
package kd.bos.dataentity.entity;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.serialization.DynamicObjectSerializer;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 动态实体，对实体数据提供读取和写入的访问，其内容由动态类型($dt)定义
² 动态实体下级实体支持：动态实体（一对一关系）与动态实体集合（一对多关系）
² 支持属性路径的取值与赋值。

 * <p>Title: 动态对象</p>
 * <p>Description: 动态对象继承动态对象基类，用于描述业务实体信息。<br />
 * 场景案例：<br />
 * <code>DynamicObject dyo = new DynamicObject(dt);<br /> String code = (String)dyo.get("Code");
 * <br /> String code = dyo.getString("Code");</code></p>
 */
@JsonSerialize(using = DynamicObjectSerializer.class)
@KSObject
public class DynamicObject extends DataEntityBase implements Serializable {

    private static final long serialVersionUID = 4259350041532815092L;
    
    /**
     关联的动态实体类型
     */
    private DynamicObjectType dt;
    /**
     * Created from dt by the typed constructors; the no-argument constructor leaves both dt and
     * this store null until they are assigned.
     */
    private IDataStorage dataStorage;
    /**
     * Transient, so it is not serialized; after deserialization it is rebuilt empty on first
     * access through getLastDirty.
     */
    private transient java.util.BitSet lastDirty;
    //是否是查询对象
    private boolean isQueryObj;
    
    /**
     * Creates the bit set on first use so callers never receive null; bit i is set once the
     * property with ordinal i has raised a change event.
     */
    public BitSet getLastDirty() {
    	if (this.lastDirty == null)
    	{
    	  this.lastDirty = new BitSet();
    	}
    	return this.lastDirty;
    }

    @Override
	public void OnPropertyChanged(PropertyChangeEvent e) {
		// The event must be a DataEntityPropertyChangedEventArgs, or the cast throws
		// ClassCastException; the ordinal is marked before the base handler runs.
		this.getLastDirty().set(((kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs)e).getProperty().getOrdinal(), true);
		super.OnPropertyChanged(e);
	}

    
    /**
     初始化一个&lt;动态实体&gt;<see><cref>DynamicObject</cref></see>对象的实例，支持序列化
     */
    public DynamicObject() {
    	
    }

    /**
     构造动态实体，主键字段会自动赋值
     
     动态对象类型
     主键的值
     例：构造一个主键为abc0001的用户实体
     DynamicObjectType dt;
     DynamicObject user = new DynamicObject(dt, "abc0001");
     */
    public DynamicObject(DynamicObjectType dt, Object id) {
        // All checks run before any field is assigned; null, abstract and interface types are
        // rejected with ORMArgInvalidException, and the type name is formatted into the message
        // for the last two.
        if (dt == null) {
            throw new ORMArgInvalidException("??????", ResManager.loadKDString("构造动态实体失败，构造参数：实体类型dt不能为空!", "014009000001644", SubSystemType.SL));
        }
        if (dt.getFlag() == DataEntityTypeFlag.Abstract) {
            throw new ORMArgInvalidException("??????", MessageFormat.format(ResManager.loadKDString("构造动态实体失败，{0}为抽象类型，不允许被实例化！", "014009000001645", SubSystemType.SL), dt.getName()));
        }
        if (dt.getFlag() == DataEntityTypeFlag.Interface) {
            throw new ORMArgInvalidException("??????", MessageFormat.format(ResManager.loadKDString("构造动态实体失败，{0}为接口类型，不允许被实例化！", "014009000001646", SubSystemType.SL), dt.getName()));
        }
        this.dt = dt;
        // 创建存储模型
        this.dataStorage = createDataStorage();

        // 主键值赋值
        if (id != null) {
            // A null id skips key assignment, leaving the primary-key property unset.
            dt.getPrimaryKey().setValue(this, id);
        }
    }

    /**
     为指定的dt对象构造一个新的空动态对象
     
     动态对象类型
     */
    public DynamicObject(DynamicObjectType dt) {
        this(dt, null);
    }
    
    /**
     为指定的dt对象构造一个新的空动态对象
     
     动态对象类型
     	isQueryObj boolean 是否是查询对象，默认是false
     */
    public DynamicObject(DynamicObjectType dt,boolean isQueryObj) {
        // Delegates with a null id and then records the query flag; the flag is only read back by
        // isQueryObj.
        this(dt, null);
        this.isQueryObj = isQueryObj;
    }

    /**
     描述动态对象的动态类型
     */
    @KSMethod
    public final DynamicObjectType getDynamicObjectType() {
        return this.dt;
    }

    /**
     描述实体的实体类型
     */
    @KSMethod
    @Override
    public IDataEntityType getDataEntityType() {
        return this.dt;
    }

     /**
     获取动态实体的数据源
     */
    public final IDataStorage getDataStorage() {
        return this.dataStorage;
    }

    /**
     * Replaces the whole value store, so values held by the previous storage are no longer reached
     * by get or set.
     */
    public final void setDataStorage(IDataStorage value) {
        this.dataStorage = value;
    }

    protected IDataStorage createDataStorage() {
        return new ArrayStorage(dt);
    }

    /**
     设置实体属性值
     
     属性名称,支持路径属性
     赋值的值，根据属性支持类型
     */

    @KSMethod
    public final void set(String propertyName, Object value) {
        // Fast path: an exact property-name hit is written through setValueFast without any path
        // parsing.
        IDataEntityProperty dp = dt.getProperties().get(propertyName);
        if (dp != null) {
            dp.setValueFast(this, value);
            return;
        }

        // With neither '.' nor ']' the name is a plain property; the repeated lookup then fails
        // and raises ORMDesignException naming the entity type and the property.
        if (propertyName.indexOf('.') == -1 && propertyName.lastIndexOf(']') == -1) {
            dp = dt.getProperties().get(propertyName);
            if (dp == null) {
            	throw new ORMDesignException("??????", String.format(ResManager.loadKDString("实体类型%s中不存在名为%s的属性", "014009000001647", SubSystemType.SL), dt.getName(), propertyName));
            }
            dp.setValueFast(this, value);
        } else {
            // Otherwise the name is a path, e.g. "entry[0].qty" sets qty on the first row of the
            // entry list.
            setPropertyPathValue(propertyName, value);
        }
    }

    /**
     设置实体属性值
     
     实体属性的序号
     赋值的值，根据属性支持类型
     */
    @KSMethod
    public final void set(int index, Object value) {
        // Writes through setValue, as set(IDataEntityProperty) does, while set(String) uses
        // setValueFast; the ordinal must lie within dt's property list.
        IDataEntityProperty dp = dt.getProperties().get(index);
        dp.setValue(this, value);
    }

    /**
     设定实体值，并引发相关的实体事件
     
     实体值所对应的属性
     赋值的值，根据属性支持类型
     */
    @KSMethod
    public final void set(IDataEntityProperty dp, Object value) {
        if (dp == null) {
            throw new IllegalArgumentException("property");
        }
        dp.setValue(this, value);
    }

    /**
     获取所索引的实体属性
     
     属性名称,支持路径属性
     */
    @KSMethod
    public final Object get(String propertyName) {
        // Reads the raw stored value and converts it to the property's declared type, so callers
        // receive that type rather than whatever object was stored.
        IDataEntityProperty dp = dt.getProperties().get(propertyName);
        if (dp != null) {
            return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType());
        }

        if (propertyName.indexOf('.') == -1 && propertyName.lastIndexOf(']') == -1) {
            dp = dt.getProperties().get(propertyName);
            if (dp == null) {
            	throw new ORMDesignException("??????", String.format(ResManager.loadKDString("实体类型%s中不存在名为%s的属性", "014009000001647", SubSystemType.SL), dt.getName(), propertyName));
            }
            return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType());
        }
        // Path names return null when any intermediate segment is null, instead of throwing.
        return getPropertyPathValue(propertyName);
    }
    
    /**
     获取所索引的实体属性
     
     实体属性的序号
     */
    @KSMethod
    public final Object get(int index) {
        // Same conversion as the name overload, but with no path support; the ordinal must lie
        // within dt's property list.
        IDataEntityProperty dp = dt.getProperties().get(index);
        return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType());
    }

    /**
     获取实体值，并引发与查询实体相关的实体事件
     
     实体属性值
     */
    @KSMethod
    public final Object get(IDataEntityProperty dp) {
        if (dp == null) {
            throw new IllegalArgumentException("property");
        }
        return ObjectConverter.convert(dp.getValueFast(this), dp.getPropertyType());
    }
    
    /**
     * Keeps values in an Object array indexed by property ordinal. An ordinal past the end grows
     * the array to exactly ordinal + 1 slots; for example, a length of 5 and an ordinal of 7 give
     * a new length of 8, with the added slots null.
     */
    class ArrayStorage implements IDataStorage, Serializable {

        private static final long serialVersionUID = -3756715846844096480L;
        private Object[] values;

        private ArrayStorage(Object[] values) {
            this.values = values;
        }

        public ArrayStorage(DynamicObjectType dt) {
            // Sized from the type's property count at construction time.
            values = new Object[dt.getProperties().size()];
        }

        @Override
        public Object getLocalValue(IDataEntityProperty property) {
            int index = property.getOrdinal();
            if (index >= values.length)
                ensureCapacity(property);
            return values[index];
        }

        private void ensureCapacity(IDataEntityProperty property) {
            int newSize = property.getOrdinal();
            // Growth is exact rather than amortized, so each access beyond the current end
            // triggers one array copy.
            values = Arrays.copyOf(values, newSize + 1);
        }

        @Override
        public void setLocalValue(IDataEntityProperty property, Object value) {
            int index = property.getOrdinal();
            if (index >= values.length)
                ensureCapacity(property);
            values[index] = value;
        }

        @Override
        public IDataStorage memberClone() {
            // Copies the array and then nulls every ILocaleValue slot. The copy shares every other
            // element reference with the source, but it does not keep localized values.
            Object[] newValues = new Object[values.length];
            System.arraycopy(values, 0/* srcPos */, newValues, 0/* destPos */, values.length);

            for (int i = 0; i < newValues.length; i++) {
                if (newValues[i] instanceof ILocaleValue) {
                    newValues[i] = null;
                }
            }
            return new ArrayStorage(newValues);
        }

        @Override
        public ArrayStorage clone() {
            // Wraps the same array rather than copying it, so writes through either storage are
            // seen by both until one of them grows and replaces its array.
            return new ArrayStorage(values);
        }

        @Override
        public String toString() {
            return Arrays.asList(values).toString();
        }
    }

    /**
     获取所索引的实体属性
     
     属性名称,支持路径属性
     */
    @Deprecated
    public final Object getItem(String propertyName) {
        return get(propertyName);
    }

    /**
     获取所索引的实体属性
     
     实体属性的序号
     */
    @Deprecated
    public final Object getItem(int index) {
        return get(index);
    }

    /**
     获取实体值，并引发与查询实体相关的实体事件
     
     实体属性值
     */
    @Deprecated
    public final Object getItem(IDataEntityProperty dp) {
        return get(dp);
    }

    /**
     设置实体属性值
     
     属性名称,支持路径属性
     赋值的值，根据属性支持类型
     */
    @Deprecated
    public final void setItem(String propertyName, Object value) {
        set(propertyName, value);
    }

    /**
     设置实体属性值
     
     实体属性的序号
     赋值的值，根据属性支持类型
     */
    @Deprecated
    public final void setItem(int index, Object value) {
        set(index, value);
    }

    /**
     设定实体值，并引发相关的实体事件
     
     实体值所对应的属性
     赋值的值，根据属性支持类型
     */
    @Deprecated
    public final void setItem(IDataEntityProperty dp, Object value) {
        set(dp, value);
    }

    //#region 类型强制转换方法

    private <T> T get(String propertyName, Class<T> cls) {
        // get(String) has already converted the value to the property type; it is converted once
        // more here, to cls.
        return ObjectConverter.convert(get(propertyName), cls);
    }

    private <T> T get(int index, Class<T> cls) {
        return ObjectConverter.convert(get(index), cls);
    }

    /**
     * Returns null for a null value and skips conversion when the value is already an instance of
     * cls. The name and ordinal overloads instead hand every value to ObjectConverter.
     */
    private <T> T get(IDataEntityProperty dp, Class<T> cls) {
        Object value = get(dp);
        if (value == null) {
            return null;
        }
        return (cls.isAssignableFrom(value.getClass())) ? (T) value : ObjectConverter.convert(value, cls);
    }

    /**
     获取实体的值，以字符串的形式返回

     实体属性路径名称
     */
    @KSMethod
    public String getString(String propertyName) {
        return get(propertyName, String.class);
    }

    /**
     获取实体的值，以字符串的形式返回

     实体属性的序号
     */
    public String getString(int index) {
        return get(index, String.class);
    }

    /**
     获取实体的值，以字符串的形式返回

     实体属性
     */
    public String getString(IDataEntityProperty dp) {
        return get(dp, String.class);
    }

    /**
     获取实体的值，以 <see cref= "ILocaleString"/> 的形式返回

     实体属性路径名称
     */
    @KSMethod
    public ILocaleString getLocaleString(String propertyName) {
        return get(propertyName, ILocaleString.class);
    }

    /**
     获取实体的值，以 <see cref= "ILocaleString"/> 的形式返回

     实体属性的序号
     */
    public ILocaleString getLocaleString(int index) {
        return get(index, ILocaleString.class);
    }

    /**
     获取实体的值，以 <see cref= "ILocaleString"/> 的形式返回

     实体属性
     */
    public ILocaleString getLocaleString(IDataEntityProperty dp) {
        return get(dp, ILocaleString.class);
    }

    /**
     获取实体的值，以整型的形式返回

     实体属性路径名称
     */
    @KSMethod
    public int getInt(String propertyName) {
        // Unboxes the converted Integer, so a null conversion result throws NullPointerException;
        // the getLong and getBoolean overloads behave the same way.
        return get(propertyName, Integer.class).intValue();
    }

    /**
     获取实体的值，以整型的形式返回

     实体属性的序号
     */
    public int getInt(int index) {
        return get(index, Integer.class).intValue();
    }

    /**
     获取实体的值，以整型的形式返回

     实体属性
     */
    public int getInt(IDataEntityProperty dp) {
        return get(dp, Integer.class).intValue();
    }

    /**
     获取实体的值，以长整型的形式返回

     实体属性路径名称
     */
    @KSMethod
    public long getLong(String propertyName) {
        return get(propertyName, Long.class).longValue();
    }

    /**
     获取实体的值，以长整型的形式返回

     实体属性的序号
     */
    public long getLong(int index) {
        return get(index, Long.class).longValue();
    }

    /**
     获取实体的值，以长整型的形式返回

     实体属性
     */
    public long getLong(IDataEntityProperty dp) {
        return get(dp, Long.class).longValue();
    }

    /**
     获取实体的值，以布尔类型的形式返回

     实体属性路径名称
     */
    @KSMethod
    public boolean getBoolean(String propertyName) {
        return get(propertyName, Boolean.class).booleanValue();
    }

    /**
     获取实体的值，以布尔类型的形式返回

     实体属性的序号
     */
    public boolean getBoolean(int index) {
        return get(index, Boolean.class).booleanValue();
    }

    /**
     获取实体的值，以布尔类型的形式返回

     实体属性
     */
    public boolean getBoolean(IDataEntityProperty dp) {
        return get(dp, Boolean.class).booleanValue();
    }

    /**
     获取实体的值，以<code> Decimal </code>类型的形式返回

     实体属性路径名称
     */
    @KSMethod
    public BigDecimal getBigDecimal(String propertyName) {
        return get(propertyName, BigDecimal.class);
    }

    /**
     获取实体的值，以<code> decimal </code>类型的形式返回

     实体属性的序号
     */
    public BigDecimal getBigDecimal(int index) {
        return get(index, BigDecimal.class);
    }

    /**
     获取实体的值，以<code> decimal </code>类型的形式返回

     实体属性
     */
    public BigDecimal getBigDecimal(IDataEntityProperty dp) {
        return get(dp, BigDecimal.class);
    }

    /**
     获取实体的值，以时间类型DateTime的形式返回

     实体属性路径名称
     */
    @KSMethod
    public Date getDate(String propertyName) {
        return get(propertyName, Date.class);
    }

    /**
     获取实体的值，以<code> DateTime </code>类型的形式返回

     实体属性的序号
     */
    public Date getDate(int index) {
        return get(index, Date.class);
    }

    /**
     获取实体的值，以<see cref= "DateTime"/>类型的形式返回

     实体属性
     */
    public Date getDate(IDataEntityProperty dp) {
        return get(dp, Date.class);
    }

    /**
     获取实体的值，以动态实体<see cref= "DynamicObject"/>类型的形式

     实体属性路径名称
     */
    @KSMethod
    public DynamicObject getDynamicObject(String propertyName) {
        return get(propertyName, DynamicObject.class);
    }

    /**
     获取实体的值，以动态实体<see cref= "DynamicObject"/>类型的形式

     实体属性的序号
     */
    public DynamicObject getDynamicObject(int index) {
        return get(index, DynamicObject.class);
    }

    /**
     获取实体的值，以动态实体<see cref= "DynamicObject"/>类型的形式

     实体属性
     */
    public DynamicObject getDynamicObject(IDataEntityProperty dp) {
        return get(dp, DynamicObject.class);
    }

    /**
     获取实体的值，以动态实体集合<see cref= "DynamicObjectCollection"/>类型的形式

     实体属性路径名称
     */
    @KSMethod
    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return get(propertyName, DynamicObjectCollection.class);
    }

    /**
     获取实体的值，以动态实体集合<see cref= "DynamicObjectCollection"/>类型的形式

     实体属性的序号
     */
    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return get(index, DynamicObjectCollection.class);
    }

    /**
     获取实体的值，以动态实体集合<see cref= "DynamicObjectCollection"/>类型的形式

     实体属性
     */
    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty dp) {
        return get(dp, DynamicObjectCollection.class);
    }
    //#endregion

    /**
     通过路径属性设置内部属性的值

     属性，支持路径属性
     */
    private void setPropertyPathValue(String propertyPath, Object value) {
        // Splits at the last dot, e.g. "a.b[2].c" gives the parent path "a.b[2]" and the leaf "c".
        // A name with ']' but no '.' arrives with dot = -1, and substring then throws
        // StringIndexOutOfBoundsException.
        int dot = propertyPath.lastIndexOf('.');
        String path = propertyPath.substring(0, dot);
        Object obj = getPropertyPathValue(path);
        if (obj == null) {
            // The parent must resolve to a non-null object, because the leaf is written into it.
            throw new IllegalArgumentException("Porperty " + path + " is empty.");
        }
        String propertyName = propertyPath.substring(dot + 1);
        if (obj instanceof DynamicObject) {
            ((DynamicObject) obj).set(propertyName, value);
        } else if (obj instanceof Map) {
            ((Map<String, Object>) obj).put(propertyName, value);
        } else {
            // For any other object, matching ignores case. A public one-argument method named like
            // the leaf, or "set" plus the leaf, is tried first; for example, the leaf "Qty"
            // matches setQty(x) or qty(x). The first match in getMethods order wins.
            String lowerName = propertyName.toLowerCase();
            String setterName = "set" + lowerName;

            Class<?> clazz = obj.getClass();
            for (Method m : clazz.getMethods()) {
                if (m.getParameterCount() != 1)
                    continue;

                String name = m.getName().toLowerCase();
                if (name.equals(lowerName) || name.equals(setterName)) {
                    try {
                        m.setAccessible(true);
                        m.invoke(obj, value);
                        return;
                    } catch (Exception e) {
                        throw new IllegalArgumentException(clazz + " set property failed: " + propertyName, e);
                    }
                }
            }

            // Falls back to a public field whose name equals the leaf, ignoring case.
            for (Field field : clazz.getFields()) {
                if (field.getName().toLowerCase().equals(lowerName)) {
                    try {
                        field.setAccessible(true);
                        field.set(obj, value);
                        return;
                    } catch (Exception e) {
                        throw new IllegalArgumentException(clazz + " set property failed: " + propertyName, e);
                    }
                }
            }

            // The message names the parent path, not the leaf that could not be set.
            throw new IllegalArgumentException("Porperty " + path + " not found.");
        }
    }

    /**
     通过路径属性获取内部属性的值

     属性，支持路径属性
     */
    private Object getPropertyPathValue(String propertyPath) {
        // Splits on dots and resolves each segment from the previous result; once a segment yields
        // null, every later segment also returns null.
        String[] segs = propertyPath.split("\\.");
        Object obj = this;
        for (String seg : segs) {
            obj = getPropertyValue(obj, seg);
        }
        return obj;
    }

    private Object getPropertyValue(Object obj, String propertyName) {
        if (obj == null) {
            return null;
        }
        // index stays -1 unless the segment has brackets containing only digits, e.g. "entry[3]"
        // gives index 3 and base name "entry". Any characters after ']' are ignored.
        int index = -1;
        int openPos = propertyName.indexOf("[");
        if (openPos != -1) {
            int closePos = propertyName.indexOf("]");
            if (openPos != -1 && closePos > openPos) {
                String indexText = propertyName.substring(openPos + 1, closePos);
                if (indexText.matches("\\d+")) {
                    index = Integer.parseInt(indexText);
                }
            }
            // A '[' with no later ']', or with a non-numeric or empty index such as "entry[x]" or
            // "entry[]", is rejected.
            if (index == -1) {
                throw new IllegalArgumentException("Porperty incorrect: " + propertyName);
            }
        }
        if (index == -1) {
            // Nested DynamicObjects recurse through get(String), so their own type conversion and
            // unknown-property exceptions apply.
            if (obj instanceof DynamicObject) {
                return ((DynamicObject) obj).get(propertyName);
            } else if (obj instanceof Map) {
                return ((Map<String, Object>) obj).get(propertyName);
            } else {
                // Plain objects are matched by a public no-argument method named as the leaf,
                // "get" plus the leaf, or "is" plus the leaf, compared in lower case, then by a
                // public field. If nothing matches, the result is null rather than an exception.
                String lowerName = propertyName.toLowerCase();
                String getterName = "get" + lowerName;
                String isName = "is" + lowerName;
                Class<?> clazz = obj.getClass();
                for (Method m : clazz.getMethods()) {
                    if (m.getParameterCount() != 0) // method with no parameter
                        continue;

                    String name = m.getName().toLowerCase();
                    if (name.equals(lowerName) || name.equals(getterName) || name.equals(isName)) {
                        try {
                            m.setAccessible(true);
                            return m.invoke(obj);
                        } catch (Exception e) {
                            throw new IllegalArgumentException(clazz + " get property failed: " + propertyName, e);
                        }
                    }
                }

                for (Field field : clazz.getFields()) {
                    if (field.getName().toLowerCase().equals(lowerName)) {
                        try {
                            field.setAccessible(true);
                            return field.get(obj);
                        } catch (Exception e) {
                            throw new IllegalArgumentException(clazz + " get property failed: " + propertyName, e);
                        }
                    }
                }

                return null;
            }
        } else {
            // Resolves the base name first and then indexes into it. The value must be a List, and
            // an out-of-range index surfaces as the List's own exception.
            obj = getPropertyValue(obj, propertyName.substring(0, openPos));
            if (obj != null) {
                if (obj instanceof List) {
                    return ((List<Object>) obj).get(index);
                } else {
                    throw new IllegalArgumentException(obj.getClass() + " property is not a list: " + propertyName);
                }
            }
            return null;
        }
    }

    @Override
    public String toString() {
        // Requires both dt and the storage to be set; the no-argument constructor leaves both
        // null.
        return dt.toString() + dataStorage.toString();
    }
    
    /**
     * True only when the object was built through the constructor that takes the query flag and
     * was given true.
     */
    public boolean isQueryObj() {
		return isQueryObj;
	}
}
