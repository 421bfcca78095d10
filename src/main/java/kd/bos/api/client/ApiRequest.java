/*
 * Holds one HTTP call for an ApiClient; method and URL are fixed at construction and everything
 * else is set afterwards.
 */
package kd.bos.api.client;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;

/**
 * One HTTP API call: method, URL, query parameters, cookies, headers and, for POST, the body with
 * its content type (JSON in UTF-8 unless set).
 */
public class ApiRequest {

	public enum Method {
		GET, POST
	}

	private Method method;
	private String url;
	/**
	 * Parameters and headers stay null until set; the setters keep the caller's map itself, so
	 * later changes to that map show in the request.
	 */
	private Map<String, String> parameters;
	private Map<String, String> cookies;
	private Map<String, String> headers;
	private String postData;
	/**
	 * Used unless setContentType replaces it.
	 */
	private ContentType contentType = ContentType.APPLICATION_JSON;

	public ApiRequest(Method method, String url) {
		this.method = method;
		this.url = url;
	}

	public Method getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public void addCookie(String name, String value) {
		// The cookie map is created on the first cookie; adding the same name again replaces its
		// value.
		if (cookies == null) {
			cookies = new HashMap<>();
		}
		cookies.put(name, value);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public String getPostData() {
		return postData;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}
}
