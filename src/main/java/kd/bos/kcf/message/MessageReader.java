package kd.bos.kcf.message;

import java.util.Map;

/**
 * Reads the parameters and body of a KCF request.
 */
public interface MessageReader {

	Map<String, Object> read();

	<T> T read(String key);

	Object readBody();
}
