/*
 * Two-way lookup between Java classes and DataType values, filled once in a static block. get maps
 * a class to its DataType and returns null for classes that are not listed. getClass maps back the
 * other way and falls back to Object.class, so it never returns null.
 */
package kd.bos.algo.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;

public class DataTypeMapper {
	/**
	 * Keys are exact classes, so unlisted types such as Float or Short find no entry.
	 */
	private static Map<Class<?>, DataType> guessTypeMap = new HashMap<Class<?>, DataType>();
	private static Map<DataType, Class<?>> reverseGuessTypeMap = new HashMap<DataType, Class<?>>(); 
    
    static {
		// Primitive and boxed classes map to the same DataType; for example, int and Integer both
		// give IntegerType.
		guessTypeMap.put(boolean.class, DataType.BooleanType);
		guessTypeMap.put(Boolean .class, DataType.BooleanType);
		guessTypeMap.put(java.lang.String.class, DataType.StringType);
		guessTypeMap.put(int.class, DataType.IntegerType);
		guessTypeMap.put(Integer.class, DataType.IntegerType);
		guessTypeMap.put(long.class, DataType.LongType);
		guessTypeMap.put(Long.class, DataType.LongType);
		guessTypeMap.put(double.class, DataType.DoubleType);
		guessTypeMap.put(Double.class, DataType.DoubleType);
		guessTypeMap.put(BigDecimal.class, DataType.BigDecimalType);
		guessTypeMap.put(Date.class, DataType.DateType);
		// java.sql.Date maps to TimestampType, so getClass on that type yields Timestamp, not
		// java.sql.Date.
		guessTypeMap.put(java.sql.Date.class, DataType.TimestampType);
		guessTypeMap.put(java.sql.Timestamp.class, DataType.TimestampType);
		reverseGuessTypeMap.put(DataType.BooleanType, Boolean.class);
		reverseGuessTypeMap.put(DataType.StringType, String.class);
		reverseGuessTypeMap.put(DataType.IntegerType, Integer.class);
		reverseGuessTypeMap.put(DataType.LongType, Long.class);
		reverseGuessTypeMap.put(DataType.DoubleType, Double.class);
		reverseGuessTypeMap.put(DataType.BigDecimalType, BigDecimal.class);
		reverseGuessTypeMap.put(DataType.DateType, Date.class);
		reverseGuessTypeMap.put(DataType.TimestampType, Timestamp.class);
		// Null, unknown and any types have no specific class and map to Object.
		reverseGuessTypeMap.put(DataType.NullType, Object.class);
		reverseGuessTypeMap.put(DataType.UnknownType, Object.class);
		reverseGuessTypeMap.put(AnyType.instance, Object.class);
    }
	
	public static Class<?> getClass(DataType dataType) {
		Class<?> result = reverseGuessTypeMap.get(dataType);
		if(result == null) result = Object.class;
		return result;
	}
	
	public static DataType get(Class<?> clazz) {
		return guessTypeMap.get(clazz);
	}
}
