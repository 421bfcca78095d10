/*
 * Sends GET and POST requests with Apache HttpClient and hands back the response body decoded as
 * UTF-8, or null when the response carries no entity. Each public request method builds an HttpGet
 * or HttpPost with a url-encoded, JSON or multipart body and passes it to execute. execute applies
 * the headers and timeouts and runs the request on a client that lives only for that call.
 * download is separate: it copies a URL's stream into a file through java.net.URL and does not use
 * the client.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;

/**
 * HTTP calls that return the response body as UTF-8 text.
 */
public class HttpClientUtils {

	/**
	 * Both values are in milliseconds: 10 seconds to connect and 30 seconds of socket inactivity
	 * while waiting for data.
	 */
	private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
	private static final int DEFAULT_SOCKET_TIMEOUT = 30000;

	public static String get(String url) throws IOException {
		return execute(new HttpGet(url), null, DEFAULT_CONNECT_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
	}

	/**
	 * Posts the body as an url-encoded form; headers and body may be null.
	 */
	public static String post(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
		HttpPost post = new HttpPost(url);
		// With a null body no entity is set, so the POST is sent with no content.
		if (body != null) {
			List<NameValuePair> pairs = new ArrayList<>();
			for (Map.Entry<String, Object> e : body.entrySet()) {
				// A null map value becomes a pair with a null value, which the form encoder writes
				// as the bare name with no "=".
				pairs.add(new BasicNameValuePair(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue())));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
		}
		return execute(post, headers, DEFAULT_CONNECT_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
	}

	public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
		return postAppJson(url, headers, body, DEFAULT_CONNECT_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
	}

	/**
	 * Posts the body as application/json; timeouts in milliseconds.
	 */
	public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body,
			int connectTimeout, int socketTimeout) throws IOException {
		HttpPost post = new HttpPost(url);
		// A null body still sends the empty JSON object "{}", not an empty request.
		post.setEntity(new StringEntity(body == null ? "{}" : JSON.toJSONString(body), ContentType.APPLICATION_JSON));
		return execute(post, headers, connectTimeout, socketTimeout);
	}

	/**
	 * Posts multipart/form-data with text fields and file parts.
	 */
	public static String postFormData(String url, Map<String, String> headers, List<FormDataEntity> formDatas)
			throws IOException {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
		if (formDatas != null) {
			for (FormDataEntity fd : formDatas) {
				// The presence of a stream decides the part kind: with a stream, value is used as
				// the file name of a binary part; without one, value is the text itself.
				if (fd.inputStream != null) {
					builder.addBinaryBody(fd.name, fd.inputStream, ContentType.DEFAULT_BINARY, fd.value);
				} else {
					builder.addTextBody(fd.name, fd.value, ContentType.create("text/plain", StandardCharsets.UTF_8));
				}
			}
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(builder.build());
		return execute(post, headers, DEFAULT_CONNECT_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
	}

	private static String execute(HttpRequestBase request, Map<String, String> headers, int connectTimeout,
			int socketTimeout) throws IOException {
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				// setHeader replaces any same-named header, and a caller's Content-Type here takes
				// precedence over the entity's content type at send time.
				request.setHeader(e.getKey(), e.getValue());
			}
		}
		request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout).build());
		// A default client is created per call and closed together with the response, so
		// connections are not pooled across calls.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			HttpEntity entity = response.getEntity();
			// The body is read into a string before the response and client close; once the try
			// block exits the entity can no longer be read.
			return entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
		}
	}

	/**
	 * One multipart field: a text value, or a file part with its file name.
	 */
	public static class FormDataEntity {
		private String name;
		private String value;
		private InputStream inputStream;

		public FormDataEntity(String name, InputStream inputStream, String fileName) {
			this.name = name;
			this.inputStream = inputStream;
			// For a file part the value field holds the file name, not the content.
			this.value = fileName;
		}

		public FormDataEntity(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * Downloads the url into the file at path (its folders are made) and returns the file.
	 */
	public static java.io.File download(String url, String path) throws IOException {
		java.io.File file = new java.io.File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (InputStream in = new java.net.URL(url).openStream()) {
			// REPLACE_EXISTING overwrites a file already at path, and the input stream is closed
			// after the copy.
			java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}
}
