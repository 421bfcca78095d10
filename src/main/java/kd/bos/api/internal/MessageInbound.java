/*
 * Lazily reads and caches the request body as text, parses it as JSON into a given class, and
 * closes the stream that reading opened.
 */
package kd.bos.api.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Reads the body of an API request once (UTF-8 unless the request names a charset) and keeps it.
 */
public class MessageInbound {

	private final HttpServletRequest request;
	/**
	 * Set only when getBody reads the body, so close has nothing to close otherwise.
	 */
	private InputStream input;
	private String body;

	public MessageInbound(HttpServletRequest request) {
		this.request = request;
	}

	public String getBody() {
		// Only the first call reads the stream; later calls return the cached text, including an
		// empty string, because the servlet stream can be read only once.
		if (body == null) {
			try {
				input = request.getInputStream();
				String charset = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
				Reader reader = new InputStreamReader(input, charset);
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				int len;
				while ((len = reader.read(buf)) != -1) {
					sb.append(buf, 0, len);
				}
				body = sb.toString();
			} catch (IOException e) {
				throw new KDException(e, BosErrorCode.apiCommon, e.getMessage());
			}
		}
		return body;
	}

	public <T> T getBody(Class<T> clazz) {
		String text = getBody();
		// An empty body yields null instead of a JSON parse error.
		if (text == null || text.length() == 0) {
			return null;
		}
		return JsonSerdeFactory.getJsonSerde(clazz).fromJson(text, clazz);
	}

	public void close() {
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// the request is finished either way
			}
			input = null;
		}
	}
}
