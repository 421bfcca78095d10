/*
 * Base of the engine's column types. Each type carries an integer ordinal that the static helpers
 * switch on, plus a display name. It also declares abstract hooks for fixed size, Java class, type
 * compatibility, and binary read and write through data streams. Shared instances of every
 * concrete type live in static fields. convertValue coerces an arbitrary Java value into the
 * representation of a target type. fromSqlType and toSqlType map between these types and JDBC
 * Types codes.
 */
package kd.bos.algo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.DoubleType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;
import kd.bos.algo.datatype.UnknownType;

/**
 * 数据类型. <br>
 */
public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 7577577815641844438L;
    /**
     * Ordinals 0 to 9 identify the concrete types. convertValue and toSqlType switch on these
     * numbers, not on the class, so any subclass reusing an ordinal is converted the same way.
     */
    public static final int BooleanTypeOrdinal = 0;
    public static final int StringTypeOrdinal = 1;
    public static final int IntegerTypeOrdinal = 2;
    public static final int LongTypeOrdinal = 3;
    public static final int DoubleTypeOrdinal = 4;
    public static final int BigDecimalTypeOrdinal = 5;
    public static final int DateTypeOrdinal = 6;
    public static final int TimestampTypeOrdinal = 7;
    public static final int NullTypeOrdinal = 8;
    public static final int UnknownTypeOrdinal = 9;
    // 任意类型，其实这里指特指所有类型。
    public static final int AnyTypeOrdinal = 100;
    /**
     * Numeric lies outside the concrete range: convertValue accepts any Number under it unchanged,
     * and toSqlType rejects it.
     */
    public static final int NumericTypeOrdinal = 200;


    /**
     * Shared instances, assigned at class initialization; fromSqlType and createBigDecimalType
     * hand back these same objects instead of new ones.
     */
    public static BooleanType BooleanType = new BooleanType();
    public static StringType StringType = new StringType();
    public static IntegerType IntegerType = new IntegerType();
    public static LongType LongType = new LongType();
    public static DoubleType DoubleType = new DoubleType();
    public static BigDecimalType BigDecimalType = new BigDecimalType();
    public static DateType DateType = new DateType();
    public static TimestampType TimestampType = new TimestampType();
    public static NullType NullType = new NullType();
    public static UnknownType UnknownType = new UnknownType();

    /**
     * Both overloads return the shared BigDecimalType whatever precision and scale are passed, so
     * every decimal column shares one type object.
     */
    public static BigDecimalType createBigDecimalType(int precision) {
        return BigDecimalType;
    }

    public static BigDecimalType createBigDecimalType(int precision, int scale) {
        return BigDecimalType;
    }


    final public int ordinal;
    final protected String name;

    protected DataType(int ordinal) {
        this(ordinal, null);
    }

    /**
     * A subclass that passes a null name reports its simple class name from getName and toString.
     */
    protected DataType(int ordinal, String name) {
        this.ordinal = ordinal;
        if (name == null)
            name = getClass().getSimpleName();
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The base estimate is 0 bytes for any value.
     */
    public int guessHeapSize(Object value) {
        return 0;
    }

    // 返回固定占用的字节数量
    public abstract int getFixedSize();

    public abstract Class<?> getJavaType();

    /**
     * 当前数据类型是否可以接受指定的数据类型. <br>
     */
    public abstract boolean acceptsType(DataType dt);

    public abstract void write(Object value, DataOutputStream dos) throws IOException;

    public abstract Object read(DataInputStream dis) throws IOException;

    public Object convertValue(Object value) {
        return convertValue(this, value);
    }

    public static Object convertValue(DataType dataType, Object value) {
        // Null is returned before any type check, so nulls pass through every target type,
        // including Boolean and Date, without error.
        if (value == null) {
            return null;
        }

        try {
            switch (dataType.ordinal) {
                case BooleanTypeOrdinal: {
                    // Strings give true for any casing of "true" or for exactly "1", while "yes"
                    // or "0" give false. Numbers give true unless their double value is zero, so
                    // 0.5 is true.
                    if (value instanceof Boolean) {
                        return ((Boolean) value);
                    }
                    if (value instanceof String) {
                        return Boolean.parseBoolean((String) value) || "1".equals(value);
                    }
                    if (value instanceof Number) {
                        return ((Number) value).doubleValue() != 0;
                    }
                    throw new AlgoException("Can't not convert value to Boolean: " + value);
                }
                case StringTypeOrdinal: {
                    if (value instanceof String) {
                        return ((String) value);
                    }
                    // Any non-null object converts through toString, so this branch does not throw
                    // for non-null input.
                    return value.toString();

                }
                case IntegerTypeOrdinal: {
                    if (value instanceof Integer) {
                        return (Integer) value;
                    }

                    if (value instanceof Number) {
                        // Other numbers are narrowed with intValue: 3.9 becomes 3, and the Long
                        // 2147483648 wraps to -2147483648. Strings go through Integer.valueOf, so
                        // "12.5" or " 12" fail and end in the catch below.
                        return ((Number) value).intValue();
                    }
                    return Integer.valueOf(value.toString());

                }
                case LongTypeOrdinal: {
                    if (value instanceof Long) {
                        return (Long) value;
                    }


                    if (value instanceof Number) {
                        // Long narrowing truncates toward zero, so -2.7 becomes -2; text must be a
                        // plain integer literal.
                        return ((Number) value).longValue();
                    }
                    return Long.valueOf(value.toString());
                }
                case DoubleTypeOrdinal: {
                    if (value instanceof Double) {
                        return (Double) value;
                    }

                    if (value instanceof Number) {
                        return ((Number) value).doubleValue();
                    }


                    // Text uses Double.valueOf, which also accepts exponent forms, so "1e3" gives
                    // 1000.0.
                    return Double.valueOf(value.toString());
                }
                case BigDecimalTypeOrdinal: {
                    if (value instanceof BigDecimal) {
                        return value;
                    }

                    if (value instanceof Long) {
                        return BigDecimal.valueOf((Long) value);
                    }

                    if (value instanceof Integer) {
                        return BigDecimal.valueOf((Integer) value);
                    }

                    // BigDecimal.valueOf goes through the double's shortest decimal string. So 0.1
                    // becomes exactly 0.1 instead of the long binary expansion that new
                    // BigDecimal(0.1) would give.
                    if (value instanceof Double) {
                        return BigDecimal.valueOf((Double) value);
                    }

                    // Remaining values, including Float, Short and text, are parsed from toString;
                    // text that is not a decimal number throws and is rewrapped below.
                    return new BigDecimal(value.toString());
                }
                case DateTypeOrdinal: {
                    if (value instanceof Date) {
                        // A java.sql.Timestamp is also a Date, so it is returned as is, not
                        // reduced to a plain Date.
                        return value;
                    }

                    if (value instanceof Calendar) {
                        return ((Calendar) value).getTime();
                    }

                    if (value instanceof String) {
                        // Text is tried against the four patterns of getDateFormats; if none
                        // matches, null comes back and a conversion error follows.
                        Date date = toDate((String) value);
                        if (date == null) {
                            throw new AlgoException("Can't not convert value to Date:" + value);
                        }
                        return date;
                    }

                    throw new AlgoException("Can't not convert value to Date:" + value);
                }
                case TimestampTypeOrdinal: {
                    // Dates, including java.sql.Date, and Calendars keep their millisecond
                    // instant. Text parsed by a date-only pattern lands at midnight in the default
                    // time zone.
                    if (value instanceof Timestamp) {
                        return value;
                    }

                    if (value instanceof String) {
                        Date date = toDate((String) value);
                        if (date == null) {
                            throw new AlgoException("Can't not convert value to Timestamp:" + value);
                        }
                        return new Timestamp(date.getTime());
                    }

                    if (value instanceof Date) {
                        return new Timestamp(((Date) value).getTime());
                    }

                    if (value instanceof Calendar) {
                        return new Timestamp(((Calendar) value).getTimeInMillis());
                    }

                    throw new AlgoException("Can't not convert value to Timestamp:" + value);
                }
                case NumericTypeOrdinal: {
                    // Only values already of a Number subtype are accepted, with no conversion, so
                    // a numeric string such as "5" is rejected.
                    if (value instanceof Number) {
                        return value;
                    }

                    throw new AlgoException("Can't not convert value to Numeric:" + value);
                }
                default: {
                    // Null, Unknown and any ordinal not listed, such as Any, get the value back
                    // untouched.
                    return value;
                }
            }
        } catch (Exception ex) {
            // Every failure inside the switch ends here, including the AlgoExceptions thrown above
            // and NumberFormatException from parsing. Each is replaced by one message formatted
            // from the value and the type name.
            throw new AlgoException("Can't cast %s to %s", value.toString(), dataType.name);
        }


    }

    /**
     * New formatters are made on each call because SimpleDateFormat keeps mutable parse state and
     * is not thread-safe. Patterns with a time part come first: DateFormat.parse accepts a
     * matching prefix, so a date-only pattern tried earlier would take a value carrying a time and
     * drop the time.
     */
    private static SimpleDateFormat[] getDateFormats() {
        return new SimpleDateFormat[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), new SimpleDateFormat("yyyy-MM-dd"),
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"), new SimpleDateFormat("yyyy/MM/dd")};
    }

    /**
     * Returns the result of the first pattern that parses, or null when all four fail.
     */
    private static Date toDate(String v) {
        if (v == null) {
            return null;
        }
        SimpleDateFormat[] dateFormats = getDateFormats();
        for (int i = 0; i < dateFormats.length; i++) {
            try {
                return dateFormats[i].parse(v);
            } catch (ParseException ex) {
                // 尝试下一种格式
            }
        }

        return null;
    }

    public boolean isAbstract() {
        return false;
    }

    public static DataType fromSqlType(int sqlType) {
        // Several JDBC codes collapse into one type: CHAR, NCHAR and LONGVARCHAR give StringType,
        // and TINYINT and SMALLINT give IntegerType. REAL maps to BigDecimalType, while FLOAT and
        // DOUBLE give DoubleType. Any code not listed, such as BLOB or TIME, throws AlgoException.
        switch (sqlType) {
            // string family
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
                return StringType;
            // integer family
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return IntegerType;

            // long
            case Types.BIGINT:
                return LongType;

            // bigdecimal
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.REAL:
                return BigDecimalType;
            // double
            case Types.FLOAT:
            case Types.DOUBLE:
                return DoubleType;
            case Types.BOOLEAN:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
                return TimestampType;
            case Types.NULL:
                return NullType;
            default:
                throw new AlgoException("Unsupported sqlType: " + sqlType);
        }

    }

    public static int toSqlType(DataType dataType) {
        // Each concrete type maps back to a single code, so a round trip need not return the
        // start: CHAR becomes StringType and then VARCHAR, and REAL becomes BigDecimalType and
        // then NUMERIC. Null, Unknown, Any and Numeric have no code and throw.
        switch (dataType.ordinal) {
            case BooleanTypeOrdinal:
                return Types.BOOLEAN;
            case StringTypeOrdinal:
                return Types.VARCHAR;
            case IntegerTypeOrdinal:
                return Types.INTEGER;
            case LongTypeOrdinal:
                return Types.BIGINT;
            case BigDecimalTypeOrdinal:
                return Types.NUMERIC;
            case DoubleTypeOrdinal:
                return Types.DOUBLE;
            case DateTypeOrdinal:
                return Types.DATE;
            case TimestampTypeOrdinal:
                return Types.TIMESTAMP;
            default:
                throw new AlgoException("Not support dataType:" + dataType.getName());
        }
    }
}
