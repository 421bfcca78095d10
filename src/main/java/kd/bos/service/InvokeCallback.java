package kd.bos.service;

/**
 * 异步RPC调用回调
 * 
 */
public interface InvokeCallback {
	/**
	 * 正常返回
	 * 
	 * @param returnObj
	 *            返回值
	 */
	void done(Object returnObj);

	/**
	 * 异常返回
	 * 
	 * @param returnErr
	 */
	void caught(Throwable returnErr);

}
