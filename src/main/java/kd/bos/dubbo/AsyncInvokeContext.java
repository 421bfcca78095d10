/*
 * Per-thread holder of an async flag and the callbacks for an invocation. Each thread gets its own
 * instance on the first get, and removeContext drops it so that a reused thread starts empty.
 */
package kd.bos.dubbo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.service.InvokeCallback;

public class AsyncInvokeContext {

	private final static ThreadLocal<AsyncInvokeContext> LOCAL = new ThreadLocal<AsyncInvokeContext>() {

		@Override
		protected AsyncInvokeContext initialValue() {
			return new AsyncInvokeContext();
		}
		
	};
	
	public static void removeContext() {
		LOCAL.remove();
	}
	
	public static AsyncInvokeContext get() {
		return LOCAL.get();
	}
	
	List<InvokeCallback> callbackSet = new ArrayList<>(4);

	private boolean isAsyncInvoke = false;
	public void registryCallBack(InvokeCallback callback) {
		this.callbackSet.add(callback);;
	}
	
	public void done(Object result) {
		// Callbacks run in reverse order of registration: with A, B and C registered, C runs first
		// and A last.
		for (int i = callbackSet.size() - 1; i >= 0; i--) {
			callbackSet.get(i).done(result);
		}
	}
	
	public void caught(Throwable cause) {
		for (int i = callbackSet.size() - 1; i >= 0; i--) {
			callbackSet.get(i).caught(cause);
		}
	}

	public boolean isAsyncInvoke() {
		return isAsyncInvoke;
	}

	public void setAsyncInvoke(boolean isAsyncInvoke) {
		this.isAsyncInvoke = isAsyncInvoke;
	}
}
