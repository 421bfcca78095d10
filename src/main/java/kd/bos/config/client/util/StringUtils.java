/*
 * String helpers for configuration values: emptiness checks that treat whitespace as empty,
 * lenient boolean parsing, prefix dropping and adding, and a pair of converters. valueOf(Class,
 * Object) writes scalars, arrays and maps as text: booleans become 1/0, arrays become [a,b] and
 * maps become {k:v}. cast parses that text back according to a target class. valueOf(String,
 * Object) resolves class names through ClassUtils and then delegates to the Class overload.
 * getSubKey builds cumulative-prefix keys.
 */
package kd.bos.config.client.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StringUtils {
	private static Logger logger = Logger.getLogger(StringUtils.class);
	
	/**
	 * Returns true for null and for whitespace-only text, so " " counts as empty.
	 */
	public static boolean isEmpty(String string){
		return isNull(string)||isBlank(string);
	}
	
	public static boolean isNotEmpty(String string){
		return !isEmpty(string);
	}
	
	public static String getEmpty(){
		return "";
	}
	
	public static boolean isNull(String string){
		return string == null;
	}
	
	public static boolean isNotNull(String string){
		return !isNull(string);
	}
	
	public static boolean isBlank(String string){
		return isNotNull(string) && string.trim().length() == 0;
	}
	
	public static String trim(String string) {
		if(isNull(string)) {
			return getEmpty();
		}
		return string.trim();
	}
	
	/**
	 * Matches true, y, yes, 1 and 是 ignoring case. Anything else, including null or blank input,
	 * gives false.
	 */
	public static Boolean toBoolean(String value) {
		if(isEmpty(value)) {
			return false;
		}
		if("true".equalsIgnoreCase(value)||"y".equalsIgnoreCase(value)||"yes".equalsIgnoreCase(value)||"1".equalsIgnoreCase(value)||"是".equalsIgnoreCase(value)) {
			return true;
		}
		return false;
	}
	
  	/**
  	 * Keeps the text after the last occurrence of prefix. Because preIndex must be above 0, a
  	 * prefix found only at index 0 or not at all leaves the value unchanged. For example, ("set",
  	 * "xsetName", true) gives "name", but "setName" is returned as is. A one-character remainder
  	 * is never lowercased.
  	 */
  	public static String dropString(String prefix, String value, boolean camelFirstLetter) {
		if(isEmpty(value)) {
			return value;
		}
		String newValue = null;
		int preIndex = value.lastIndexOf(prefix);
		if(preIndex>0){
			newValue =  value.substring(preIndex+prefix.length());
			if(isNotEmpty(newValue)&&newValue.length()>1&&camelFirstLetter) {
				return Character.toLowerCase(newValue.charAt(0))+newValue.substring(1);
			}
			return newValue;
		}else{
			return value;
		}
	}
  	
	/**
	 * Example: ("get", "name", true) gives "getName". A null or blank value is returned without
	 * the prefix.
	 */
	public static String buildString(String prefix, String value, boolean captalFirstLetter) {
		if(isEmpty(value)) {
			return value;
		}
		String newValue = value;
		if(captalFirstLetter){
			newValue =  Character.toUpperCase(value.charAt(0))+value.substring(1);
		}
		return prefix+newValue;
	}
	
	/**
	 * Null scalars become "". Array elements are converted one by one by their component type, so
	 * Boolean[]{true,false} gives "[1,0]". Map keys and values are written raw, and cast later
	 * splits them again on ',' and ':'.
	 */
	public static String valueOf(Class type, Object value) {
		if(ClassUtils.isPrimitiveOrWrapper(type)) {
			if(value!=null) {
				String result = String.valueOf(value) ;
				if("true".equalsIgnoreCase(result)) {
					return "1";
				}
				if("false".equalsIgnoreCase(result)) {
					return "0";
				}
				return value.toString();
			}
			return "";
		}else if(ClassUtils.isPrimitiveWrapperArray(type)) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			Object array[] = (Object[])value;
			if(array==null) return sb.append("]").toString();
			for (int i=0;i<array.length;i++) {
				if(i>0) {
					sb.append(",");
				}
				Class componentType = type.getComponentType();
				sb.append(valueOf(componentType, array[i]));
			}
			sb.append("]");
			return sb.toString();
		}else if(Map.class.isAssignableFrom(type)) {
			Map result = (Map)value;
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			if(result==null) return sb.append("}").toString();
			Iterator itor = result.entrySet().iterator();
			int i = 0;
			while (itor.hasNext()) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)itor.next();
				if(i++>0) {
					sb.append(",");
				}
				sb.append(entry.getKey()).append(":").append(entry.getValue());
			}
			sb.append("}");
			return sb.toString();
		}
		
		return value==null?getEmpty():value.toString();
	}

	/**
	 * Null or blank input gives null. Booleans accept only "true" or "1", which is narrower than
	 * toBoolean. Numeric parsing throws NumberFormatException on bad text.
	 */
	public static <T> T cast(Class<?> type, String value) {
		Class castType = type;

		if(isEmpty(value)) {
			return null;
		}
		
		if(ClassUtils.isPrimitiveOrWrapper(castType)) {
			if(boolean.class.isAssignableFrom(type)||Boolean.class.isAssignableFrom(type)) {
				if("true".equalsIgnoreCase(value)||"1".equalsIgnoreCase(value)) {
					return (T)Boolean.valueOf(true);
				}
				return (T)Boolean.valueOf(false);
			}else if(int.class.isAssignableFrom(type)||Integer.class.isAssignableFrom(type)) {
				return (T)Integer.valueOf(value);
			}else if(long.class.isAssignableFrom(type)||Long.class.isAssignableFrom(type)) {
				return (T)Long.valueOf(value);
			}else if(float.class.isAssignableFrom(type)||Float.class.isAssignableFrom(type)) {
				return (T)Float.valueOf(value);
			}else if(double.class.isAssignableFrom(type)||Double.class.isAssignableFrom(type)) {
				return (T)Double.valueOf(value);
			}else if(short.class.isAssignableFrom(type)||Short.class.isAssignableFrom(type)) {
				return (T)Short.valueOf(value);
			}else if(byte.class.isAssignableFrom(type)||Byte.class.isAssignableFrom(type)) {
				return (T)Byte.valueOf(value);
			}else {
				return (T) value;
			}
		}else if(ClassUtils.isPrimitiveWrapperArray(type)||List.class.isAssignableFrom(type)) {
			String items = "";
			// Text without the surrounding brackets leaves items empty, so "1,2" yields a
			// zero-length array or an empty list.
			if(value.startsWith("[")&&value.endsWith("]")) {
				items = value.substring(1, value.length()-1);
			}
			String array[] = null;
			if(isNotEmpty(items)) {
				array = items.split(",");
			}
			int length = array==null?0:array.length;
			Class componentType = type.getComponentType();
			// List elements stay as raw strings. The type's no-arg constructor is tried first, and
			// ArrayList is used if that fails, for example when the type is an interface.
			if(List.class.isAssignableFrom(type)) {
				List result = null;
				try {
					result = (List) type.newInstance();
				}catch(Exception e) {
					result = new ArrayList();
				}
				for(int i=0;i<length;i++) {
					result.add(array[i]);
				}
				return (T) result;
			}else{
				// Items are not trimmed, so "[1, 2]" fails in Integer.parseInt on " 2".
				Object result[] = (Object[])Array.newInstance(componentType, length);
				for (int i=0;i<result.length;i++) {
					if(int.class.isAssignableFrom(componentType)||Integer.class.isAssignableFrom(componentType)) { 
						result[i] = Integer.parseInt(array[i]);
					}else if(long.class.isAssignableFrom(componentType)||Long.class.isAssignableFrom(componentType)) {
						result[i] = Long.parseLong(array[i]);
					}else if(float.class.isAssignableFrom(componentType)||Float.class.isAssignableFrom(componentType)) {
						result[i] = Float.parseFloat(array[i]);
					}else if(double.class.isAssignableFrom(componentType)||Double.class.isAssignableFrom(componentType)) {
						result[i] = Double.parseDouble(array[i]);
					}else if(boolean.class.isAssignableFrom(componentType)||Boolean.class.isAssignableFrom(componentType)) {
						// Boolean elements follow cast's own rules, so only "true" or "1" become
						// true.
						result[i] = cast(Boolean.class, array[i]);
					}else {
						result[i] = array[i];
					}
				}
				return (T)result;
			}
		}else if(Map.class.isAssignableFrom(type)) {
			String items = "";
			if(value.startsWith("{")&&value.endsWith("}")) {
				items = value.substring(1, value.length()-1);
			}
			String array[] = null;
			if(isNotEmpty(items)) {
				array = items.split(",");
			}
			int length = array==null?0:array.length;
			Map map = null;
			try {
				map = (Map) type.newInstance();
			}catch(Exception e) {
				map = new HashMap();
			}
			// Each item is split on ':' and only the first two parts are used. An item without ':'
			// throws ArrayIndexOutOfBoundsException, and values stay as strings.
			for(int i=0;i<length;i++) {
				String item = array[i];
				String entry[] = item.split(":");
				map.put(entry[0],entry[1]);
			}
			return (T) map;
		}
		return (T) value;
	}

	/**
	 * type may list several class names separated by '/'. Each is tried in order, and the first
	 * one that loads and converts without an exception gives the result. Failures are logged, and
	 * null is returned if type is empty or every name fails.
	 */
	public static String valueOf(String type, Object value) {
		if(isNotEmpty(type)) {
			String types[] = type.split("/");
			for(int i=0;i<types.length;i++) {
				try {
					Class clazz = ClassUtils.getDefaultClassLoader().loadClass(types[i]);
					String result = valueOf(clazz, value);
					return result;
				} catch (Exception e) {
					logger.error("无法加载类型 type:"+types[i], e );
				}
			}
		}
		return null;
	}
	
	/**
	 * The key is the text from the last separator onward, including the separator, and it is
	 * appended to each cumulative prefix of the split segments. For example, "a/b/c" with "/"
	 * gives key "/c" and the results "a/c", "a/b/c" and "a/b/c/c". spliter is passed to split as a
	 * regular expression.
	 */
	public static List<String> getSubKey(String value, String spliter){
		List<String> result = new ArrayList<String>();
		if(isNotEmpty(value)){
			
			int index = value.lastIndexOf(spliter);
			String key = value;
			if(index>0) {
				key = value.substring(index);
			}
			String values[] = value.split(spliter);
			StringBuilder pre = new StringBuilder();
			for(int i=0;i<values.length;i++){
				if(i>0) {
					pre.append(spliter);
				}
				pre.append(values[i]);
				String preString = pre.toString();
				if(!preString.endsWith(spliter)&&!key.startsWith(spliter)) {
					result.add(preString+spliter+key);
				}else {
					result.add(preString+key);
				}
			}
		}
		return result;
	}
	
}
