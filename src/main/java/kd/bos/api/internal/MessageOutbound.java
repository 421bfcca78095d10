package kd.bos.api.internal;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Writes an API response as JSON in the envelope of the given wrapper.
 */
public class MessageOutbound {

	private final HttpServletResponse response;
	private final DefaultResponseDataWrapper wrapper;
	/**
	 * Obtained on the first write and reused, so several writes append to the same response body.
	 */
	private PrintWriter writer;

	public MessageOutbound(HttpServletResponse response, DefaultResponseDataWrapper wrapper) {
		this.response = response;
		this.wrapper = wrapper;
	}

	public void writeSuccess(Object data, Class<?> clazz) {
		// Wraps data or an error in the envelope, serializes it with the shared JSON serde and
		// writes it to the servlet response.
		write(JsonSerdeFactory.getJsonSerde(clazz).toJson(wrapper.wrapSuccess(data)));
	}

	public void writeError(String errorCode, String errorMessage) {
		// JsonSerdeFactory returns one serde for every class, so String.class only serves to fetch
		// it.
		write(JsonSerdeFactory.getJsonSerde(String.class).toJson(wrapper.wrapError(errorCode, errorMessage)));
	}

	private void write(String json) {
		try {
			if (writer == null) {
				writer = response.getWriter();
			}
			writer.write(json);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.apiCommon, e.getMessage());
		}
	}

	public void close() {
		if (writer != null) {
			// Flushes before closing so buffered JSON reaches the response; if nothing was
			// written, close does nothing.
			writer.flush();
			writer.close();
			writer = null;
		}
	}
}
