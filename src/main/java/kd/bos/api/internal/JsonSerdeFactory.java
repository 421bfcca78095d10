package kd.bos.api.internal;

import kd.bos.api.JsonSerde;

/**
 * Supplies the JSON serde for a body type; every type shares one Jackson-based serde.
 */
public class JsonSerdeFactory {

	private static final JsonSerde jsonSerde = new JsonSerde();

	public static JsonSerde getJsonSerde(Class<?> clazz) {
		return jsonSerde;
	}
}
