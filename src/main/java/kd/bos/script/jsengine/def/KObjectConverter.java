/*
 * Converts loosely typed values into a requested Java type. getObjectType maps primitive and box
 * class names to the box class and returns other classes unchanged. _toTypedObject picks a branch
 * by target type: numeric targets turn null or an empty string into a shared zero constant, narrow
 * a Number, or parse the text, while boolean, char, byte, BigDecimal and BigInteger follow their
 * own rules. A target with no branch returns the value as given.
 */
package kd.bos.script.jsengine.def;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class KObjectConverter {

	public static final BigDecimal ZERO_BIGDECIMAL = BigDecimal.valueOf(0);
	public static final BigInteger ZERO_GIGINTEGER = BigInteger.valueOf(0);
	
	public static final Long ZERO_LONG = Long.valueOf(0);
	public static final Integer ZERO_INTEGER = Integer.valueOf(0);
	public static final Double ZERO_DOUBLE = Double.valueOf(0);
	public static final Float ZERO_FLOAT = Float.valueOf(0);
	public static final Short ZERO_SHORT = Short.valueOf("0");
	public static final Byte ZERO_BYTE = Byte.valueOf((byte)0);

	/**
	 * Keys are class name strings, so lookups go through getName().
	 */
	static Map<Object, Class<?>> clsMap = new HashMap<Object, Class<?>>();
	static {
		clsMap.put(Long.class.getName(), Long.class);
		clsMap.put(Integer.class.getName(), Integer.class);
		clsMap.put(Short.class.getName(), Short.class);
		clsMap.put(Float.class.getName(), Float.class);
		clsMap.put(Double.class.getName(), Double.class);
		clsMap.put(Byte.class.getName(), Byte.class);
		clsMap.put(Boolean.class.getName(), Boolean.class);
		clsMap.put(Character.class.getName(), Character.class);

		clsMap.put(long.class.getName(), Long.class);
		clsMap.put(int.class.getName(), Integer.class);
		clsMap.put(short.class.getName(), Short.class);
		clsMap.put(float.class.getName(), Float.class);
		clsMap.put(double.class.getName(), Double.class);
		clsMap.put(byte.class.getName(), Byte.class);
		clsMap.put(boolean.class.getName(), Boolean.class);
		clsMap.put(char.class.getName(), Character.class);

		clsMap.put("java.match.BigDecimal", BigDecimal.class);
		clsMap.put("java.match.BigInteger", BigInteger.class);
	}

	/**
	 * int.class gives Integer.class, Long.class stays Long.class, and String.class is not in the
	 * map so comes back unchanged.
	 */
	public static Class<?> getObjectType(Class<?> cls) {
		Class<?> ret = clsMap.get(cls.getName());
		if (ret == null) {
			return cls;
		}
		return ret;
	}

	/**
	 * 对传入的对象进行类型转换。<li>null 对于okType.class 是内置Class 类型
	 * 如果是基本类型（double等），数值类型Number/String，则转换为相应的基本类型对象（Double/String等）<li>
	 * 如果是BigDecimal/BigInteger类型，则转换为相应的类型对象
	 * 
	 * @param okType
	 * @param value
	 *            待转换对象
	 * @return 转换后对象
	 */
	@SuppressWarnings("unchecked")
	public static <T> T toTypedObject(Class<T> okType, Object value) {
		// The cast is unchecked, so when a branch returns the value with another type, such as an
		// Integer for a char target, a ClassCastException appears only where the caller uses the
		// result as T.
		return (T) _toTypedObject(okType, value);
	}

	public static Object _toTypedObject(Class<?> okType, Object value) {
		// A Number narrows as a Java cast does, so int with 3.9 gives 3 and with 3000000000L gives
		// -1294967296; text is parsed, so "42" gives 42 while "4.5" throws NumberFormatException
		// for int or long.
		if (okType == long.class || okType == Long.class) {
			return value == null || ( (value instanceof String) && ((String)value).length() == 0) ? ZERO_LONG : (value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value)));
		} else if (okType == int.class || okType == Integer.class) {
			return value == null || ( (value instanceof String) && ((String)value).length() == 0) ? ZERO_INTEGER : (value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value)));
		} else if (okType == float.class || okType == Float.class) {
			return value == null || ( (value instanceof String) && ((String)value).length() == 0)  ? ZERO_FLOAT : (value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(String.valueOf(value)));
		} else if (okType == double.class || okType == Double.class) {
			return value == null || ( (value instanceof String) && ((String)value).length() == 0)  ? ZERO_DOUBLE : (value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value)));
		} else if (okType == short.class || okType == Short.class) {
			return value == null || ( (value instanceof String) && ((String)value).length() == 0)  ? ZERO_SHORT : (value instanceof Number ? ((Number) value).shortValue() : Short.parseShort(String.valueOf(value)));
		} else if (okType == boolean.class || okType == Boolean.class) {
			// null becomes the text "null", so it and anything but a case-insensitive "true" give
			// false.
			return value instanceof Boolean ? value : Boolean.valueOf(String.valueOf(value));
		} else if (okType == char.class || okType == Character.class) {
			// Only a non-empty String is converted, to its first character; null and other values,
			// even for primitive char, come back unchanged.
			return (value == null || !(value instanceof String) || ((String) value).length() <= 0) ? value
					: Character.valueOf(((String) value).charAt(0));
		} else if (okType == byte.class || okType == Byte.class) {
			// Same rule as char, but the whole string is parsed, so "12" gives 12 and "300" throws
			// NumberFormatException; an Integer 5 is returned as is.
			return (value == null || !(value instanceof String) || ((String) value).length() <= 0) ? value
					: new Byte((String) value);
		} else if (okType == BigDecimal.class) {
			// By that route an Integer 5 becomes 5.0 with scale 1, while Long 5 becomes 5 with
			// scale 0.
			if (value == null) {
				return ZERO_BIGDECIMAL;
			} else {
				// Float and Double go through toString, so 0.1 stays 0.1 rather than its binary
				// expansion. Long and BigInteger convert exactly. Other Numbers go through
				// doubleValue, and other values are parsed as text.
				return value instanceof BigDecimal ? value
						: value instanceof Number ? value instanceof Float
								? new BigDecimal(Float.toString(((Float) value)))
								: value instanceof Double ? new BigDecimal(Double.toString(((Double) value)))
										: value instanceof Long ? BigDecimal.valueOf(((Long) value).longValue())
										: value instanceof BigInteger ? new BigDecimal((BigInteger) value)
										: BigDecimal.valueOf(((Number) value).doubleValue())
								: new BigDecimal(String.valueOf(value));
			}
		} else if (okType == BigInteger.class) {
			// Numbers go through longValue, so Double 2.7 gives 2; text must be an integer, so
			// "2.7" throws NumberFormatException.
			if (value == null) {
				return ZERO_GIGINTEGER;
			} else {
				return value instanceof BigInteger ? value
						: value instanceof Number ? BigInteger.valueOf(((Number) value).longValue())
								: new BigInteger(String.valueOf(value));
			}
		}
		// Other target types, String included, return the value untouched.
		return value;
	}

}
