/*
 * Converts between JSON text and Java objects with one Jackson ObjectMapper per instance.
 */
package kd.bos.api;

import java.io.IOException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON conversion for API request and response bodies.
 */
public class JsonSerde {

	private final ObjectMapper mapper = new ObjectMapper();

	public <T> T fromJson(String json, Class<T> clazz) {
		try {
			return mapper.readValue(json, clazz);
		} catch (IOException e) {
			// Parse and mapping errors arrive as IOException and are rethrown unchecked as
			// KDException with the apiCommon code and the original message.
			throw new KDException(e, BosErrorCode.apiCommon, e.getMessage());
		}
	}

	public String toJson(Object value) {
		try {
			return mapper.writeValueAsString(value);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.apiCommon, e.getMessage());
		}
	}
}
