package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * 数据集中的数据行. <br>
 */
public interface Row extends RowFeature {
    /**
     * 属性个数. <br>
     *
     * @return
     */
    int size();

    /**
     * Redeclared from RowFeature. Indices follow the row's field order.
     */
    @Override
    Object get(int index);

    /**
     * 获取指定名称的属性. <br>
     *
     * @param name
     * @return
     */
    Object get(String name);

    /**
     * 获取指定索引的字符串值. <br>
     *
     * @param index
     * @return
     */
    String getString(int index);

    /**
     * 获取指定名称的字符串值.
     *
     * @param name
     * @return
     */
    String getString(String name);

    /**
     * 获取指定索引的整数值.
     *
     * @param index
     * @return
     */
    Integer getInteger(int index);

    /**
     * 获取指定名称的整数值.
     *
     * @param name
     * @return
     */
    Integer getInteger(String name);

    /**
     * 获取指定索引的长整型值.
     *
     * @param index
     * @return
     */
    Long getLong(int index);

    /**
     * 获取指定名称的长整型值.
     *
     * @param name
     * @return
     */
    Long getLong(String name);

    /**
     * 获取指定索引的布尔类型值.
     *
     * @param index
     * @return
     */
    Boolean getBoolean(int index);

    /**
     * 获取指定名称的布尔类型值.
     *
     * @param name
     * @return
     */
    Boolean getBoolean(String name);

    /**
     * 获取指定索引的浮点数据类型值.
     *
     * @param index
     * @return
     */
    Double getDouble(int index);

    /**
     * 获取指定名称的浮点数据类型值.
     *
     * @param name
     * @return
     */
    Double getDouble(String name);

    /**
     * 获取指定索引的精度类型值.
     *
     * @param index
     * @return
     */
    BigDecimal getBigDecimal(int index);

    /**
     * 获取指定名称的精度类型值.
     *
     * @param name
     * @return
     */
    BigDecimal getBigDecimal(String name);

    /**
     * 获取指定索引的时间类型值.
     *
     * @param index
     * @return
     */
    Date getDate(int index);

    /**
     * 获取指定名称的时间类型值.
     *
     * @param name
     * @return
     */
    Date getDate(String name);

    /**
     * 获取指定索引的时间戳.
     *
     * @param index
     * @return
     */
    Timestamp getTimestamp(int index);

    /**
     * 获取指定名称的时间戳.
     *
     * @param name
     * @return
     */
    Timestamp getTimestamp(String name);
}
