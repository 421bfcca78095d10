/*
 * Runs the task with this thread's async-invoke flag set and the callback registered, then removes
 * that context even if the task throws.
 */
package kd.bos.service;

import kd.bos.dubbo.AsyncInvokeContext;

/**
 * 异步RPC调用
 */
public class Jajax {
	/**
	 * 异步调用
	 * @param runable 本地方法接口,包括rpc调用
	 * @param callback
	 */
	public static void call(Runnable runable, InvokeCallback callback) {
		try {
			AsyncInvokeContext aic= AsyncInvokeContext.get();
			aic.setAsyncInvoke(true);
			aic.registryCallBack(callback);
			runable.run();
		} finally {
			AsyncInvokeContext.removeContext();
		}
	}
}
