package kd.bos.util;

import java.io.IOException;
import java.lang.reflect.Type;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

/**
 * JSON text to and from objects (fastjson). Parse and write failures surface as IOException.
 */
public class JSONUtils {

	public static String toString(Object obj) throws IOException {
		try {
			return JSON.toJSONString(obj);
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Properties the class does not have are ignored.
	 */
	public static <T> T cast(String json, Class<T> clazz) throws IOException {
		return cast(json, clazz, true);
	}

	/**
	 * With ignoreUnknownProperties false a property the class does not have fails the parse.
	 */
	public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknownProperties) throws IOException {
		return parse(json, clazz, ignoreUnknownProperties);
	}

	/**
	 * A generic class with its type arguments, e.g. (ArrayList.class, HashMap.class) for a list of
	 * maps.
	 */
	public static <T> T cast(String json, Class<T> clazz, Class<?>... typeArguments) throws IOException {
		return cast(json, true, clazz, typeArguments);
	}

	public static <T> T cast(String json, boolean ignoreUnknownProperties, Class<T> clazz, Class<?>... typeArguments)
			throws IOException {
		Type type = (typeArguments == null || typeArguments.length == 0) ? clazz
				: new ParameterizedTypeImpl(typeArguments, null, clazz);
		return parse(json, type, ignoreUnknownProperties);
	}

	private static <T> T parse(String json, Type type, boolean ignoreUnknownProperties) throws IOException {
		int features = JSON.DEFAULT_PARSER_FEATURE;
		if (!ignoreUnknownProperties) {
			features &= ~Feature.IgnoreNotMatch.mask;
		}
		try {
			return JSON.parseObject(json, type, ParserConfig.getGlobalInstance(), features);
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
