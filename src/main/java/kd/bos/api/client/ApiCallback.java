/*
 * Receives the ApiResult of a call made through asynExecute.
 */
package kd.bos.api.client;

public interface ApiCallback {

	void response(ApiResult result);
}
