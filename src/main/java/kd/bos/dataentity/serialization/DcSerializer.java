/*
 * Base class that holds the binder and two switches read by concrete serializers. Both
 * constructors turn complex-property serialization on. One takes a binder and rejects null; the
 * other builds a ListDcxmlBinder from the given types. The locale-full switch starts false.
 */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

public abstract class DcSerializer {
    private DcBinder _binder;

    public DcSerializer(DcBinder binder) {
        if (binder == null) {
            throw new ORMArgInvalidException("??????", ResManager
                    .loadKDString("设置DcSerializer的binder失败，binder不能为空！", "002016030013990", SubSystemType.BOS));
        }

        _binder = binder;

        setSerializeComplexProperty(true);
    }

    public final DcBinder getBinder() {
        return _binder;
    }

    /**
     * Unlike the constructor, this setter does not check for null.
     */
    public final void setBinder(DcBinder value) {
        _binder = value;
    }

    /**
     * memo:通过传入IDataEntityType的列表构造一个ListDcxmlBinder并赋值给Binder
     */
    public DcSerializer(Iterable<IDataEntityType> dts) {
        // The binder is built with false as its first argument and the supplied types.
        this._binder = new ListDcxmlBinder(false, dts);
        setSerializeComplexProperty(true);
    }

    private boolean privateIsLocaleValueFull;

    public final boolean isLocaleValueFull() {
        return privateIsLocaleValueFull;
    }

    public final void setIsLocaleValueFull(boolean value) {
        privateIsLocaleValueFull = value;
    }

    // 若true表示序列化复杂类型属性；若false表示，不序列化复杂类型属性
    private boolean _serializeComplexProperty;

    // 获取是否序列化复杂类型属性
    public final boolean getSerializeComplexProperty() {
        return _serializeComplexProperty;
    }

    // 设置是否序列化复杂类型属性
    public final void setSerializeComplexProperty(boolean value) {
        _serializeComplexProperty = value;
    }
}
