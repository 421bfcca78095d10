/*
 * Holds the outcome of one client call: HTTP status, response body, response headers or the
 * exception that ended the call. Body access is guarded by isOk. Typed access goes through a
 * JsonSerde chosen for the target class.
 */
package kd.bos.api.client;

import java.io.IOException;
import java.util.Map;

import kd.bos.api.JsonSerde;
import kd.bos.api.internal.JsonSerdeFactory;

import org.codehaus.jackson.map.ObjectMapper;

public class ApiResult {

	/**
	 * Defaults to 200, so the data-only constructor marks a success.
	 */
	private int statusCode = 200;

	private String data;

	private Throwable exception;

	private Map<String, String> headers;

	public ApiResult(Throwable exception) {
		// A failed call is marked with status -1, which makes isOk false.
		this.statusCode = -1;
		this.exception = exception;
	}

	public ApiResult(String data) {
		this.data = data;
	}

	public ApiResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public ApiResult(int statusCode, String data) {
		this.statusCode = statusCode;
		this.data = data;
	}

	public boolean isOk() {
		return this.statusCode == 200;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getData() {
		// Returns null for any non-200 result, even when a body was set.
		if (this.isOk() && this.data != null) {
			return this.data;
		}
		return null;
	}

	public <T> T getData(Class<T> clazz) {
		if (this.isOk() && this.data != null) {
			// The serde is picked per target class, then parses the stored JSON text into it.
			JsonSerde serde = JsonSerdeFactory.getJsonSerde(clazz);
			return serde.fromJson(this.data, clazz);
		}
		return null;
	}

	public Throwable getException() {
		return exception;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public String getHeader(String name) {
		return this.headers == null ? null : this.headers.get(name);
	}

	public Map<String, String> getHeaders() {
		return this.headers;
	}

	@Override
	public String toString() {
		// Serializes the bean properties with Jackson. If serialization fails, it yields "{}".
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(this);
		} catch (IOException e) {
			return "{}";
		}
	}
}
