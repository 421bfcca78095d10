/*
 * Writes a text answer to the response as UTF-8 bytes under the given content type, with a
 * Content-Length that matches the bytes. A null text is sent as an empty body.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes the answer of an action: a JSON text, or a plain result text.
 */
public class ActionUtil {

	/**
	 * Sends the JSON as application/json.
	 */
	public static void writeResponseJson(ServletResponse response, String json) throws IOException {
		write(response, "application/json;charset=UTF-8", json);
	}

	/**
	 * Sends the result as text/html.
	 */
	public static void writeResponseResult(HttpServletResponse response, String result) throws IOException {
		write(response, "text/html;charset=UTF-8", result);
	}

	private static void write(ServletResponse response, String contentType, String text) throws IOException {
		response.setContentType(contentType);
		// The length is counted in encoded bytes, not characters; "é" counts as 2.
		byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
		// Flushing commits the response, which is what ActionDispatcherServlet checks to stop
		// looking for another action class.
		response.getOutputStream().flush();
	}
}
