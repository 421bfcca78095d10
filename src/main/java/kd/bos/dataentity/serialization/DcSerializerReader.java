/*
 * Shared base for deserializing readers: it holds the binder, a stack of ISupportInitialize
 * objects and the locale flags. safeGetList fetches a collection property, or creates one when it
 * is missing, and remembers the last property and entity it served. throwXmlException reports
 * every read error through the binder's ThrowException. convertFromString turns element text into
 * the property's Java type.
 */
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.List;
import java.util.Stack;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.converters.DateConverter;

abstract class DcSerializerReader {
    protected DcBinder _binder;

    protected Stack<ISupportInitialize> _supportInitializeObjects;

    protected boolean privateOnlyLocaleValue; //仅仅反序列化国际化语言值字段

    public DcSerializerReader(DcBinder binder, boolean isLocaleValueFull) {
        if (binder == null) {
            throw new IllegalArgumentException("binder");
        }

        // The stack starts empty, and the locale-full flag is fixed when the reader is built.
        _binder = binder;
        _supportInitializeObjects = new Stack<>();
        _isLocaleValueFull = isLocaleValueFull;
    }

    public boolean getOnlyLocaleValue() {
        return privateOnlyLocaleValue;
    }

    public void setOnlyLocaleValue(boolean value) {
        privateOnlyLocaleValue = value;
    }

    // 反序列化重置国际化字段值为2052语言值
    boolean privateResetLoacaleValueBy2052;

    public boolean getResetLoacaleValueBy2052() {
        return privateResetLoacaleValueBy2052;
    }

    public void setResetLoacaleValueBy2052(boolean value) {
        privateResetLoacaleValueBy2052 = value;
    }

    /**
     * These three fields form a one-entry cache, keyed by the identity of the property and the
     * entity, for safeGetList.
     */
    List<?> _lastList;

    ICollectionProperty _lastColProperty;

    Object _lastColEntity;

    protected boolean _isLocaleValueFull;

    /**
     * 数组或者集合,当没有值的时候需要创建实例默认值。保证不返回null List
     */
    protected List<?> safeGetList(ICollectionProperty property, String itemElementName, Object entity) {
        List<?> list;

        // Reference comparison lets repeated calls for items of the same collection skip reading
        // the property again.
        if (_lastColProperty == property && _lastColEntity == entity) {
            list = _lastList;
        } else {
            Object temp = property.getValue(entity);
            if (temp == null) {
                // A read-only property with no value is reported as an ignorable error; whenever
                // throwXmlException returns, the creation attempt below still runs.
                if (property.getReadOnly()) {
                    SerializationException.SerializationExceptionData data = new SerializationException.SerializationExceptionData();
                    data.setCanIgnore(true);
                    this.throwXmlException("??????",
                            String.format(ResManager.loadKDString("集合属性%s是只读且未初始化值，请初始化的值或提供Set功能。", "014009000001748", SubSystemType.SL), property.getName()),
                            itemElementName, data, null);
                }
                try {
                    // The new instance is of the declared property type and is stored on the
                    // entity, so later reads see the same list.
                    temp = TypesContainer.createInstance(property.getPropertyType());
                    property.setValue(entity, temp);
                } catch (RuntimeException ex) {
                    SerializationException.SerializationExceptionData createData = new SerializationException.SerializationExceptionData();
                    createData.setCanIgnore(true);
                    this.throwXmlException("??????",
                            String.format(ResManager.loadKDString("自动创建集合属性%s的值失败，%s。", "014009000001749", SubSystemType.SL), property.getName(),
                                    ex.getMessage()),
                            itemElementName, createData, ex);
                }
            }

            list = (List<?>) ((temp instanceof List<?>) ? temp : null);

            if (list == null) {
                SerializationException.SerializationExceptionData typeData = new SerializationException.SerializationExceptionData();
                typeData.setCanIgnore(true);
                this.throwXmlException("??????",
                        String.format(ResManager.loadKDString("集合属性%s必须支持IList接口", "014009000001750", SubSystemType.SL),
                                property.getName()),
                        itemElementName, typeData, null);
            }

            // The cache is updated even after an error was reported through the binder.
            this._lastColProperty = property;
            this._lastColEntity = entity;
            this._lastList = list;
        }

        return list;
    }

    /**
     * 抛出反序列化异常
     *
     */
    protected void throwXmlException(String code, String message, String elementName, SerializationException.SerializationExceptionData data,
                                     RuntimeException innerException) {
        // The element name and the reading flag are stamped onto the caller's data object before
        // it is wrapped and handed to the binder.
        data.setElementName(elementName);
        data.setOnReading(true);

        _binder.ThrowException(new SerializationException(code, message, data, innerException));
    }

    /**
     * 从字符串解析为对应类型值
     *
     * @param property   字段属性
     * @param dataEntity 对应实体
     * @param str        字符串
     */
    protected Object convertFromString(ISimpleProperty property, Object dataEntity, String str) {
        // Exact type matches only, so String, primitive boolean and primitive int are handled here
        // while wrapper types go to ConvertUtils. parseBoolean gives false for any text other than
        // "true" in any case, and parseInt throws on non-numeric text.
        if (property.getPropertyType() == String.class) {
            return str;
        }
        if (property.getPropertyType() == boolean.class) {
            return Boolean.parseBoolean(str);
        }
        if (property.getPropertyType() == int.class) {
            return Integer.parseInt(str);
        }
        // Date text is first tried as epoch milliseconds, so "0" gives the epoch instant.
        if (property.getPropertyType() == Date.class)// 日期特殊处理
        {
            try {
                Long millis = Long.valueOf(str);
                return new Date(millis);
            } catch (Exception e) {
                // If that fails, a DateConverter with the two patterns is registered for Date. The
                // registration is global to ConvertUtils, and control then falls through to the
                // general conversion below.
                DateConverter dateConverter = new DateConverter();
                dateConverter.setPatterns(new String[]{"yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss"});
                ConvertUtils.register(dateConverter, Date.class);
            }
        }
        // Every other type, and Date text that is not a number, is converted by the beanutils
        // converter registered for the property type.
        return ConvertUtils.convert(str, property.getPropertyType());
    }
}
