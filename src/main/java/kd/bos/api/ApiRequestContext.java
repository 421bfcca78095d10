/*
 * Binds an HTTP servlet request and response to the current thread for API handlers.
 * initThreadLocal builds a context that wraps the request in a MessageInbound for reading the body
 * and the response in a MessageOutbound for writing results. Handlers then reach it through get().
 * A listener registered with ThreadLifeCycleManager calls clear() when a thread's life cycle ends.
 * clear() closes the inbound and outbound and removes the thread's entry.
 */
package kd.bos.api;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.internal.DefaultResponseDataWrapper;
import kd.bos.api.internal.MessageInbound;
import kd.bos.api.internal.MessageOutbound;
import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;

public class ApiRequestContext implements AutoCloseable {

	private HttpServletRequest request;
	private HttpServletResponse response;
	private MessageInbound inbound;
	private MessageOutbound outbound;

	static {
		// Runs once, when the class loads, so every thread handled by the manager gets its context
		// closed and removed at the end of its life cycle.
		ThreadLifeCycleManager.addListener(new ThreadLifeCycleListener() {

			@Override
			public void start() {
			}

			@Override
			public void end() {
				clear();
			}

		}, 0);
	}

	public ApiRequestContext(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		// Both message objects are built at construction, so they must be closed through close().
		this.inbound = new MessageInbound(request);
		this.outbound = new MessageOutbound(response, DefaultResponseDataWrapper.instance);
	}

	public String getParameterValue(String param) {
		return this.request.getParameter(param);
	}

	/**
	 * Only the first value of each parameter is kept, so a query of a=1&a=2 yields a=1.
	 */
	public Map<String, String> getParameterMap() {
		Map<String, String> result = new HashMap<String, String>();
		@SuppressWarnings("unchecked")
		Map<String, String[]> map = this.request.getParameterMap();
		for (Entry<String, String[]> entry : map.entrySet()) {
			String key = entry.getKey();
			String[] values = entry.getValue();
			String value = values == null ? null : values[0];
			result.put(key, value);
		}
		return result;
	}

	public String getHeaderValue(String header) {
		return this.request.getHeader(header);
	}

	public String getPostData() {
		return this.inbound.getBody();
	}

	public <T> T getPostData(Class<T> clazz) {
		return this.inbound.getBody(clazz);
	}

	public void writeSuccess() {
		// Passes no object and no class, so the outbound writes a success envelope with no data of
		// its own.
		this.writeSuccess(null, null);
	}

	public void writeSuccess(Object object) {
		// Serializes using the runtime class of the object, not its declared type.
		this.writeSuccess(object, object.getClass());
	}

	public <T> void writeSuccess(Object object, Class<T> clazz) {
		// The content type is set before the outbound writes, because a servlet response ignores
		// it once output is committed.
		this.response.setContentType("text/json;charset=utf-8");
		this.outbound.writeSuccess(object, clazz);
	}

	public void writeError(String errorCode, String errorMessage) {
		this.response.setContentType("text/json;charset=utf-8");
		this.outbound.writeError(errorCode, errorMessage);
	}

	@Override
	public void close() {
		// Closes the inbound first, then the outbound.
		this.inbound.close();
		this.outbound.close();
	}

	/**
	 * Holds one context per thread. It is set by initThreadLocal and read by get and clear.
	 */
	private static ThreadLocal<ApiRequestContext> threadLocal = new ThreadLocal<ApiRequestContext>();

	public static void initThreadLocal(HttpServletRequest request, HttpServletResponse response) {
		// Overwrites any context already on this thread. The earlier one is not closed here; clear
		// does that.
		ApiRequestContext context = new ApiRequestContext(request, response);
		threadLocal.set(context);
	}

	public static ApiRequestContext get() {
		return threadLocal.get();
	}

	/**
	 * Does nothing if the thread has no context; otherwise it closes the context before removing
	 * it.
	 */
	public static void clear() {
		ApiRequestContext c = get();
		if (c != null) {
			c.close();
			threadLocal.remove();
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

}
