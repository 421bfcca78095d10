/*
 * Factory and contract for message serializers: create returns a JsonSerializer for
 * FormatType.Json and throws a KCFException for any other format.
 */
package kd.bos.kcf.serializor;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.kcf.KCFException;
import kd.bos.kcf.message.FormatType;

public interface Serializer {
	static Serializer create(FormatType fmt) {
		if (fmt == FormatType.Json) {
			return new JsonSerializer();
		}
		throw KCFException.InternalFmtEx("不支持的协议%s", fmt);
	}

	void Serialize(OutputStream output, Object data);

	<T> T DeSerialize(InputStream input, Class<T> clazz);
}
