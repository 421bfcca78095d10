package kd.bos.kcf.message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.kcf.KCFException;

/**
 * Writes a KCF response in UTF-8, straight into the response buffer (so a later resetBuffer still
 * drops it). A serialized writer writes each result as its JSON envelope; an unserialized one
 * writes the result's data as plain text.
 */
public class MessageWriter {

	private final OutputStream output;
	private final FormatType formatType;
	private final boolean serialized;

	public MessageWriter(OutputStream output, FormatType formatType, boolean serialized) {
		this.output = output;
		this.formatType = formatType;
		this.serialized = serialized;
	}

	public FormatType getFormatType() {
		return formatType;
	}

	public void output(ResultMessage result) {
		append(serialized ? result.toJsonString() : String.valueOf(result.getData()));
	}

	public void append(String text) {
		try {
			output.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw KCFException.InternalEx("写响应消息时产生异常", e);
		}
	}

	public void close() {
		try {
			output.close();
		} catch (IOException e) {
			throw KCFException.InternalEx("关闭响应消息时产生异常", e);
		}
	}
}
