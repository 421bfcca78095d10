package kd.bos.kcf.message;

import java.util.Map;

/**
 * Reader over the request parameters; a request read this way (GET or form POST) has no body.
 */
public class MapDataReader implements MessageReader {

	private final Map<String, Object> map;

	public MapDataReader(Map<String, Object> map) {
		this.map = map;
	}

	@Override
	public Map<String, Object> read() {
		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T read(String key) {
		return (T) map.get(key);
	}

	@Override
	public Object readBody() {
		return null;
	}
}
