package kd.bos.api.client;

/**
 * HTTP API client: synchronous and callback calls; close() releases the connection resources.
 */
public abstract class ApiClient {

	public abstract ApiResult execute(ApiRequest request);

	public abstract void asynExecute(ApiRequest request, ApiCallback callback);

	public abstract void close();

	/**
	 * Timeouts in milliseconds; 0 or less keeps the HTTP library's default.
	 */
	public static class Option {
		public int connectTimeout;
		public int readTimeout;

		public Option() {
		}
	}
}
