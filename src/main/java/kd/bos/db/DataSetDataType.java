/*
 * Maps a Java class to the algo DataType used for DataSet columns, via a fixed table of base types
 * and a walk up the superclass chain.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;

public class DataSetDataType {
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static Map<Class<?>, DataType> baseDataTypeMap = new HashMap<>();

    static {
        baseDataTypeMap.put(Object.class, DataType.UnknownType);
        baseDataTypeMap.put(boolean.class, DataType.BooleanType);
        baseDataTypeMap.put(Boolean.class, DataType.BooleanType);
        baseDataTypeMap.put(String.class, DataType.StringType);
        baseDataTypeMap.put(int.class, DataType.IntegerType);
        baseDataTypeMap.put(Integer.class, DataType.IntegerType);
        baseDataTypeMap.put(long.class, DataType.LongType);
        baseDataTypeMap.put(Long.class, DataType.LongType);
        baseDataTypeMap.put(double.class, DataType.DoubleType);
        baseDataTypeMap.put(Double.class, DataType.DoubleType);
        baseDataTypeMap.put(BigDecimal.class, DataType.BigDecimalType);
        baseDataTypeMap.put(BigInteger.class, DataType.BigDecimalType);
        // Number catches numeric subclasses not listed here, for example Short resolves through
        // its superclass to BigDecimalType.
        baseDataTypeMap.put(Number.class, DataType.BigDecimalType);
        baseDataTypeMap.put(Date.class, DataType.TimestampType);
        baseDataTypeMap.put(java.sql.Date.class, DataType.TimestampType);
        baseDataTypeMap.put(Timestamp.class, DataType.TimestampType);
    }

    public static DataType getDataType(Class<?> cls) {
        // Only superclasses are consulted, never interfaces; cls must be non-null or getSuperclass
        // throws NullPointerException.
        do {
            DataType dt = baseDataTypeMap.get(cls);
            if (dt != null) {
                return dt;
            } else {
                cls = cls.getSuperclass();
            }
        } while (cls != null);
        // Any class chain reaches Object, which maps to UnknownType, so this fallback is reached
        // only for interfaces and unlisted primitives such as short.class, whose getSuperclass is
        // null.
        return DataType.StringType;
    }
}
