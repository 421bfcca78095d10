/*
 * Describes one scalar property of a data entity, built from a getter that carries a
 * SimplePropertyAttribute, and holds the storage settings read from it: name, primary-key flag,
 * alias, database type, ignore flag, encryption and table group. The default value and the
 * should-serialize method are each looked up once, then cached in instance fields. A private
 * sentinel stands for "no default". Both resetValue and shouldSerializeValue depend on that cached
 * default. The static isEmptyValue decides emptiness for strings, numbers and dates, and isEmpty
 * applies it to an entity's current value.
 */
package kd.bos.dataentity.metadata.clr;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.PropertyDescriptorUtils;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.util.StringUtils;

public final class SimpleProperty extends DataEntityProperty implements ISimpleProperty {

    private boolean shouldSerializeQueried;

    private boolean defaultValueQueried;

    public SimpleProperty(java.beans.PropertyDescriptor propertyInfo,

                          int ordinal) {

        super(propertyInfo, ordinal);

        // The annotation is read from the inherited readMethod and used without a null check, so
        // the getter must carry SimplePropertyAttribute.
        final SimplePropertyAttribute spAtt = readMethod

                .getAnnotation(SimplePropertyAttribute.class);

        // An empty annotation name falls back to the getter name minus its "get" or "is" prefix,
        // so "getCode" becomes "Code".
        if (!spAtt.name().isEmpty())

            name = spAtt.name();

        else

            name = propertyInfo.getReadMethod().getName().startsWith("is") ? propertyInfo.getReadMethod().getName().substring(2) : propertyInfo.getReadMethod().getName().substring(3);

        primaryKey = spAtt.isPrimaryKey();

        alias = spAtt.alias();

        dbType = spAtt.dbType();

        setDbIgnore(spAtt.isDbIgnore());

        encrypt = spAtt.isEncrypt();

        tableGroup = spAtt.tableGroup();

    }

    @Override
    public boolean isLocalizable() {

        return false;
    }

    @Override
    public void resetValue(Object dataEntity) {

        // Read-only properties are left alone, and so is a property without a default: the value
        // is never overwritten with the sentinel or with null.
        if (!getReadOnly()) {
            final Object defValue = getDefaultValue(dataEntity);

            if (defValue != _noValue) {

                setValue(dataEntity, defValue);
            }

        }

    }

    @Override
    public boolean shouldSerializeValue(Object dataEntity) {

        if (getShouldSerializeMethod() != null) {

            try {

                // A custom should-serialize method is only consulted when a default exists. If
                // invoking it throws, the default comparison below decides instead.
                if (getDefaultValue(dataEntity) != _noValue)

                    return (boolean) shouldSerializeMethod.invoke(dataEntity);

            } catch (final Exception e) {

                // ignored; fall back to comparing with the default value

            }

        }

        final Object defaultValue = getDefaultValue(dataEntity);

        // The value is written only when it differs from the default. nullSafeEquals treats a null
        // default and a null value as equal, so that case is skipped.
        if (defaultValue != _noValue)

            return !ObjectUtils.nullSafeEquals(defaultValue, getValue(dataEntity));

        // With no default to compare against, every value is serialized.
        return true;

    }

    /**
     * The first call asks PropertyDescriptorUtils through a RefObject. When it reports no default,
     * the sentinel replaces whatever was filled in, and later calls return the cached result.
     */
    private Object getDefaultValue(Object dataEntity) {

        if (!defaultValueQueried) {

            RefObject<Object> defaultValueRef = new RefObject<Object>(_defaultValue);

            final boolean hasDefault = PropertyDescriptorUtils.tryGetDefaultValue(readMethod, defaultValueRef);

            _defaultValue = defaultValueRef.argvalue;

            if (!hasDefault)

                _defaultValue = _noValue;

            defaultValueQueried = true;

        }

        return _defaultValue;

    }

    private Method getShouldSerializeMethod() {

        // The flag caches a null result too, so a missing method is searched for only once.
        if (!shouldSerializeQueried) {

            shouldSerializeMethod = PropertyDescriptorUtils.getShouldSerializeMethod(readMethod.getDeclaringClass(),

                    getName());

            shouldSerializeQueried = true;

        }

        return shouldSerializeMethod;

    }

    private Method shouldSerializeMethod;

    private Object _defaultValue = _noValue;

    /**
     * Compared by identity with !=, which keeps "no default" apart from a genuine null default.
     */
    private static Object _noValue = new Object();

    private boolean primaryKey;

    private String alias;

    private int dbType;

    private boolean encrypt;

    private String tableGroup;

    @Override
    public String getAlias() {

        return this.alias;
    }

    public void setAlias(String value) {

        alias = value;
    }

    @Override
    public boolean isPrimaryKey() {

        return primaryKey;
    }

    public void setPrimaryKey(boolean value) {

        primaryKey = value;
    }

    @Override
    public int getDbType() {

        return this.dbType;
    }

    public void setDbType(int value) {

        this.dbType = value;
    }

    @Override
    public boolean isEncrypt() {

        return encrypt;
    }

    public void setEncrypt(boolean value) {

        encrypt = value;
    }

    @Override
    public String getTableGroup() {

        return tableGroup;
    }

    public void setTableGroup(String value) {

        tableGroup = value;
    }

    /**
     * Covers only primitive numeric classes; boxed numbers are caught by the Number check in
     * isEmptyValue.
     */
    final static Set<Class<?>> numberTypes = new HashSet<Class<?>>() {
        private static final long serialVersionUID = 1L;

        {
            add(byte.class);
            add(short.class);
            add(int.class);
            add(long.class);
            add(double.class);
            add(float.class);
        }
    };

    @Override
    public boolean isEmpty(Object dataEntity) {
        Object v = this.getValue(dataEntity);
        return isEmptyValue(v, getPropertyType());
    }

    /**
     * Checks run in order: null, String, number, Date. Any other property type with a non-null
     * value, such as Boolean, throws OrmException.
     */
    public static boolean isEmptyValue(Object v, Class<?> cls) {
        if (v == null)
            return true;
        if (String.class.isAssignableFrom(cls)) {
            return StringUtils.isEmpty((String) v);
        }
        if (numberTypes.contains(cls) || Number.class.isAssignableFrom(cls))
            return isEmptyNumber((Number) v);

        if (Date.class.isAssignableFrom(cls))
            return v == null || v.equals(new java.sql.Date(0));

        throw new OrmException("####", "not support!!!");
    }

    /**
     * Parses the number's text with a '.' separator into a BigDecimal and tests it against zero
     * with compareTo, so scale is ignored. For example, Double 0.0 gives "0.0", which parses to
     * 0.0 and compares equal, so it is empty. Text that fails to parse counts as not empty.
     */
    static boolean isEmptyNumber(Number v) {
        if (v == null)
            return true;
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        String pattern = "#.#";
        DecimalFormat decimalFormat = new DecimalFormat(pattern, symbols);
        decimalFormat.setParseBigDecimal(true);
        try {
            BigDecimal bigDecimal = (BigDecimal) decimalFormat.parse(v.toString());
            return bigDecimal.compareTo(BigDecimal.ZERO) == 0;
        } catch (ParseException e) {
            return false;
        }
    }

    @Override
    public String toString() {

        // Name and class name are joined with no separator, so "Code" gives "CodeSimpleProperty".
        return name + this.getClass().getSimpleName();
    }
}
