/*
 * Both public calls build an Apache HttpClient request and pass it to execute. execute sets the
 * timeouts and headers, runs the request on a client made for that one call, and reads the whole
 * body before the client is closed.
 */
package kd.bos.monitor.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP calls of the monitor (node to node): the response body as text, whatever the status.
 */
public class HttpClients {

	public static String get(String url, HashMap<String, String> headers, int connectTimeout, int readTimeout)
			throws IOException {
		return execute(new HttpGet(url), headers, connectTimeout, readTimeout);
	}

	public static String postjson(String url, HashMap<String, String> headers, String json, int connectTimeout,
			int readTimeout) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return execute(post, headers, connectTimeout, readTimeout);
	}

	private static String execute(HttpRequestBase request, Map<String, String> headers, int connectTimeout,
			int readTimeout) throws IOException {
		// Both timeouts are in milliseconds. The read timeout limits the wait between packets, not
		// the length of the whole call.
		request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
		if (headers != null) {
			// setHeader replaces any header of the same name, so each map entry gives exactly one
			// header.
			headers.forEach(request::setHeader);
		}
		try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
			HttpResponse response = client.execute(request);
			// A response without an entity, such as a 204, yields "" instead of null. The body is
			// read here, inside the try, because closing the client also closes its connections.
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		}
	}
}
