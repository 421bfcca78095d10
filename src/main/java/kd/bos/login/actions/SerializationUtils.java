/*
 * Wraps two shared Jackson 1 mappers for JSON, plus Java serialization over byte arrays, its
 * Base64 form, and a comma-separated text form of byte arrays. Both mappers share one date format
 * and ignore unknown properties; the second also leaves out null properties when writing. JSON
 * reads and writes run inside a trace span tagged with the content, and checked failures are
 * rethrown wrapped in RuntimeException.
 */
package kd.bos.login.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.JavaType;

public final class SerializationUtils {
	/**
	 * Used for every read and for writes that keep null properties.
	 */
	private static ObjectMapper omap = new ObjectMapper();
	private static ObjectMapper omap2;
	static {
		// One instance serves both mappers: text of 10 characters or less, such as a yyyy-MM-dd
		// value, goes to the date-only format, and longer text to the full pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {

			private static final long serialVersionUID = 1L;

			private SimpleDateFormat shortSDF = new SimpleDateFormat("yyyy-MM-dd");

			@Override
			public Date parse(String source) throws ParseException {
				if (source == null) {
					return null;
				}
				if (source.length() <= 10) {
					// The clone gives each short parse its own copy of the format's mutable
					// parsing state.
					return ((SimpleDateFormat) shortSDF.clone()).parse(source);
				}
				return super.parse(source);
			}
		};
		omap.setDateFormat(sdf);
		omap.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		omap2 = new ObjectMapper();
		omap2.setDateFormat(sdf);
		omap2.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		omap2.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * The result is an unchecked cast to the caller's T, so a mismatched target type fails only
	 * where the value is used.
	 */
	public static <T> T fromJsonString(String content, Class<?> valueType) {
		try (TraceSpan span = Tracer.create("json", "fromJsonString")) {
			span.addTag("content", content);
			try {
				return (T) omap.readValue(content, valueType);
			} catch (JsonParseException e) {
				throw new RuntimeException(e);
			} catch (JsonMappingException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}


	/**
	 * 字符串转list
	 * @param content
	 * @param itemType list中的类型
	 * @return
	 */
	public static List<?> fromJsonStringToList(String content, Class<?> itemType) {
		try (TraceSpan span = Tracer.create("json", "fromJsonString")) {
			span.addTag("content", content);
			// Builds the type ArrayList<itemType> so elements map to itemType instead of to
			// generic maps.
			JavaType valueType = omap.getTypeFactory().constructParametricType(
					ArrayList.class, itemType );
			try {
				return  omap.readValue(content, valueType);
			} catch (JsonParseException e) {
				throw new RuntimeException(e);
			} catch (JsonMappingException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static String toJsonString(Object o) {
		return toJsonString(o, true);
	}

	/**
	 * true, which the one-argument form passes, selects omap2 and drops null properties; false
	 * selects omap and writes them. The span tag is added only after writing succeeds.
	 */
	public static String toJsonString(Object o, boolean inclusionNON_NULL) {
		try (TraceSpan span = Tracer.create("json", "toJsonString")) {
			String result = null;
			ObjectMapper om = null;
			if (inclusionNON_NULL) {
				om = omap2;
			} else {
				om = omap;
			}
			try {
				result = om.writeValueAsString(o);
				span.addTag("content", result);
				return result;
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Writes each byte as its signed decimal value, comma-separated; e.g. {1, -2, 127} gives
	 * "1,-2,127". Null or empty input gives null.
	 */
	public static String intArrayToString(byte[] array) {
		if (array == null || array.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder(array.length * 3);
		for (int i=0; i<array.length; i++) {
			if (i != 0) {
				sb.append(","); //$NON-NLS-1$
			}

			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * Inverse of intArrayToString; null or empty text gives null. The -1 split limit keeps empty
	 * pieces, so "1,,2" or a trailing comma hands parseByte an empty item and throws
	 * NumberFormatException, as does any value outside -128..127.
	 */
	public static byte[] stringToIntArray(String arrayString) {
		if (StringUtils.isEmpty(arrayString)) {
			return null;
		}
		ArrayList<Byte> list = new ArrayList<>(
				Math.max(arrayString.length() / 3, 1));
		for (String item : arrayString.split("[,]", -1)) { //$NON-NLS-1$
			list.add(Byte.parseByte(item));
		}

		byte[] rets = new byte[list.size()];
		for (int i=0; i<list.size(); i++) {
			rets[i] = list.get(i);
		}
		return rets;
	}

	/**
	 * Standard Java serialization, so o and everything it reaches must be Serializable or the
	 * failure comes back wrapped.
	 */
	public static byte[] toByte(Object o) {
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try{
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			return baos.toByteArray();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public static Object fromByte(byte[] bytes) {
		ObjectInputStream ois = null;
		ByteArrayInputStream bais = null;
		try{
			bais = new ByteArrayInputStream(bytes);
			ois = new ObjectInputStream(bais);
			return ois.readObject();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

	public static String serializeToBase64(Object o) {
		return Base64.getEncoder().encodeToString(SerializationUtils.toByte(o));
	}

	/**
	 * Decodes standard Base64, then deserializes; the object is cast unchecked to T.
	 */
	public static <T> T deSerializeFromBase64(String base64String) {
		return (T) SerializationUtils.fromByte(Base64.getDecoder().decode(base64String));
	}

}
