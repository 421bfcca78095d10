package kd.bos.util;

import com.alibaba.fastjson.JSON;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletRequest;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A plain HttpURLConnection request returning the body as UTF-8 text.
 */
public class HttpUtils {

	/**
	 * Sends the request with the given method; a non-null body is written as UTF-8. A status of
	 * 400 or more throws IOException.
	 */
	public static String request(String url, String method, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = conn.getResponseCode();
			if (status >= 400) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					bytes.write(buf, 0, n);
				}
				return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}

	public static void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url) {
		try {
			response.sendRedirect(url);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Answers a page that shows the message in an alert.
	 */
	public static void webAlert(HttpServletResponse response, String message) {
		writeHtml(response, "<html><head><meta charset=\"UTF-8\"></head><body><script>alert(" + JSON.toJSONString(message) + ");</script></body></html>");
	}

	/**
	 * Answers only the script that shows the message in an alert.
	 */
	public static void webAlertNoHeader(HttpServletResponse response, String message) {
		writeHtml(response, "<script>alert(" + JSON.toJSONString(message) + ");</script>");
	}

	private static void writeHtml(HttpServletResponse response, String html) {
		response.setContentType("text/html;charset=UTF-8");
		try {
			response.getOutputStream().write(html.getBytes(StandardCharsets.UTF_8));
			response.getOutputStream().flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
