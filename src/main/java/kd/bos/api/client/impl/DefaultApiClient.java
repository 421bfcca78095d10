/*
 * Sends GET and POST requests with Apache HttpClient and turns each response into an ApiResult.
 * execute and asynExecute both pass the request through wrapRequest, dispatch on the method and
 * pass the result through wrapResult. Subclasses can hook these two methods and completeUrl. One
 * HttpClient, created in the constructor with the Option timeouts, is shared by every call until
 * close. Any 200 response becomes a result with its body and headers. Any other status, or a
 * thrown exception, is logged and becomes an exception result.
 */
package kd.bos.api.client.impl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.api.client.ApiCallback;
import kd.bos.api.client.ApiClient;
import kd.bos.api.client.ApiRequest;
import kd.bos.api.client.ApiResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DefaultApiClient extends ApiClient {

	private static Log logger = LogFactory.getLog(DefaultApiClient.class);

	/**
	 * Created once per instance and reused by all calls. close releases it.
	 */
	HttpClient client;

	private Option option;

	protected DefaultApiClient() {
		this(null);
	}

	protected DefaultApiClient(Option option) {
		// A null option falls back to a default Option, so option is never null afterwards.
		this.option = option == null ? new Option() : option;
		this.initHttpClient();
	}

	private void initHttpClient() {
		client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		// Timeouts are applied only when positive. Zero or a negative value leaves the library
		// default in place.
		if (option.connectTimeout > 0) {
			HttpConnectionParams.setConnectionTimeout(httpParams, option.connectTimeout);
		}
		if (option.readTimeout > 0) {
			HttpConnectionParams.setSoTimeout(httpParams, option.readTimeout);
		}
	}

	public Option getOption() {
		return this.option;
	}

	/**
	 * This is an identity hook. Subclasses override it to add cookies or headers before sending.
	 */
	protected ApiRequest wrapRequest(ApiRequest request) {
		return request;
	}

	protected ApiResult wrapResult(ApiResult result) {
		return result;
	}

	@Override
	public ApiResult execute(ApiRequest request) {
		// The order is wrap request, send, then wrap result, so wrapResult also sees error
		// results.
		request = this.wrapRequest(request);
		ApiResult result = _execute(request);
		return wrapResult(result);
	}

	private ApiResult _execute(ApiRequest request) {
		ApiResult result = null;
		switch (request.getMethod()) {
		case POST:
			result = this.post(request);
			break;
		case GET:
			result = this.get(request);
			break;
		// Any method other than POST or GET sends nothing and returns null.
		default:
			break;
		}
		return result;
	}

	protected String completeUrl(String url) {
		return url;
	}

	/**
	 * The GET path calls this; the POST path uses only completeUrl, so parameters of a POST never
	 * reach its URL.
	 */
	private String buildUrl(ApiRequest request) {
		Map<String, String> map = request.getParameters();
		if (map == null) {
			// With no parameter map, the completed URL is used as it is, without URIBuilder.
			return this.completeUrl(request.getUrl());
		}
		try {
			URIBuilder builder = new URIBuilder(this.completeUrl(request.getUrl()));
			for (Entry<String, String> entry : map.entrySet()) {
				builder.addParameter(entry.getKey(), entry.getValue());
			}
			return builder.toString();
		} catch (URISyntaxException e) {
			// A malformed URL surfaces as a KDException with apiCommon instead of a checked
			// exception.
			throw new KDException(e, BosErrorCode.apiCommon);
		}
	}

	/**
	 * All cookies go into a single Cookie header. Each cookie becomes "key=value;", and the value
	 * of a header named exactly "Cookie" is appended after them. For example, cookies {a=1} and
	 * header Cookie "b=2" give "a=1;b=2".
	 */
	private void buildHeader(ApiRequest request, HttpUriRequest get) {
		String cookieValue = "";
		Map<String, String> map = request.getCookies();
		if (map != null) {
			for (Entry<String, String> entry : map.entrySet()) {
				cookieValue += (entry.getKey() + "=" + entry.getValue() + ";");
			}
		}
		map = request.getHeaders();
		if (map != null) {
			for (Entry<String, String> entry : map.entrySet()) {
				String key = entry.getKey();
				if ("Cookie".equals(key)) {
					cookieValue += entry.getValue();
				} else {
					get.addHeader(key, entry.getValue());
				}
			}
		}
		// The Cookie header is added only when some cookie text was collected.
		if (cookieValue.length() > 0) {
			get.addHeader("Cookie", cookieValue);
		}
	}

	private ApiResult get(ApiRequest request) {
		String url = buildUrl(request);
		HttpUriRequest get = new HttpGet(url);
		buildHeader(request, get);
		try {
			HttpResponse response = client.execute(get);
			// Any exception from sending or reading is logged and returned as a status -1 result,
			// never thrown.
			return buildResult("GET", url, response);
		} catch (Exception e) {
			logError("GET", url, e);
			return buildResult(e);
		}
	}

	private void logError(String method, String url, Throwable t) {
		logger.error("Error in http client '" + method + "' call of url:" + url, t);
	}

	private void get(ApiRequest request, ApiCallback callback) {
		String url = buildUrl(request);
		HttpUriRequest get = new HttpGet(url);
		buildHeader(request, get);
		this.asynCall("GET", url, get, callback);
	}

	private ApiResult buildResult(Exception e) {
		return new ApiResult(e);
	}

	/**
	 * If a name repeats, the later header's value replaces the earlier one.
	 */
	private Map<String, String> buildHeaderMap(Header[] headers) {
		Map<String, String> map = new HashMap<String, String>(headers.length);
		for (Header header : headers) {
			map.put(header.getName(), header.getValue());
		}
		return map;
	}
	
	private ApiResult buildResult(String method, String url, HttpResponse response) {
		ApiResult result = null;
		if (response.getStatusLine().getStatusCode() == 200) {
			HttpEntity resEntity = response.getEntity();
			try {
				// Reads the whole body as a string using the entity's charset.
				String data = EntityUtils.toString(resEntity);
				result = new ApiResult(data);
			} catch (IOException e) {
				logError(method, url, e);
				// A body read failure still produces a result, and the headers below are attached
				// to it.
				result = buildResult(e);
			}
			Header[] headers = response.getAllHeaders();
			if (headers != null && headers.length > 0) {
				result.setHeaders(buildHeaderMap(headers));
			}
			return result;
		} else {
			try {
				// Consumes the unused body so the connection's resources are released.
				EntityUtils.consume(response.getEntity());
			} catch (IOException e) {
				logError(method, url, e);
			}
			// Built with the Throwable constructor, so getStatusCode reports -1. The HTTP code and
			// reason are held only in the HttpResponseException.
			return new ApiResult(new HttpResponseException(response.getStatusLine().getStatusCode(),
					response.getStatusLine().getReasonPhrase()));
		}
	}

	private void post(ApiRequest request, final ApiCallback callback) {
		String url = this.completeUrl(request.getUrl());
		HttpPost post = new HttpPost(url);
		buildHeader(request, post);
		StringEntity entity = new StringEntity(request.getPostData(), request.getContentType());
		post.setEntity(entity);
		this.asynCall("POST", url, post, callback);
	}

	/**
	 * HttpClient runs the response handler on the calling thread before execute returns. The
	 * callback has therefore fired by the time this method ends.
	 */
	private void asynCall(final String method, final String url, HttpUriRequest httpRequest, final ApiCallback callback) {
		// A one-element array lets the anonymous handler record delivery. If the callback itself
		// throws, the catch below logs it but does not call the callback a second time.
		final boolean[] delivered = { false };
		try {
			client.execute(httpRequest, new ResponseHandler<String>() {

				@Override
				public String handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					ApiResult result = buildResult(method, url, response);
					delivered[0] = true;
					callback.response(result);
					// The handler's return value is not used; the result reaches the caller only
					// through the callback.
					return null;
				}
			});
		} catch (Exception e) {
			logError(method, url, e);
			if (!delivered[0]) {
				callback.response(new ApiResult(e));
			}
		}
	}

	private ApiResult post(ApiRequest request) {
		String url = this.completeUrl(request.getUrl());
		HttpPost post = new HttpPost(url);
		buildHeader(request, post);
		StringEntity entity = new StringEntity(request.getPostData(), request.getContentType());
		post.setEntity(entity);
		try {
			HttpResponse response = client.execute(post);
			return buildResult("POST", url, response);
		} catch (Exception e) {
			logError("POST", url, e);
			return buildResult(e);
		}
	}

	@Override
	public void close() {
		if (this.client != null) {
			// closeQuietly swallows any I/O error raised while closing.
			HttpClientUtils.closeQuietly(this.client);
		}
	}

	@Override
	public void asynExecute(ApiRequest request, final ApiCallback callback) {
		request = this.wrapRequest(request);
		// The caller's callback is wrapped so that wrapResult runs on every result before the
		// callback sees it.
		_asynExecute(request, new ApiCallback() {

			@Override
			public void response(ApiResult result) {
				result = wrapResult(result);
				callback.response(result);
			}

		});
	}

	private void _asynExecute(ApiRequest request, ApiCallback apiCallback) {
		switch (request.getMethod()) {
		case POST:
			this.post(request, apiCallback);
			break;
		case GET:
			this.get(request, apiCallback);
			break;
		// For any other method, nothing is sent and the callback is never called.
		default:
			break;
		}
	}

}
