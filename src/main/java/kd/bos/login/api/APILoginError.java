/*
 * Holds API login result codes as strings, "0" for no error through "8" for an unknown error, plus
 * two ErrorCode values whose "%s" template takes a single message argument.
 */
package kd.bos.login.api;

import kd.bos.exception.ErrorCode;

public final class APILoginError {

	
	public static final String       APILOGIN_ERR_NOERROR = "0";
	
	public static final ErrorCode  API_REQUEST_INVALID_PARAMETERS = new ErrorCode("apiRequestInvalidParameters","%s");
	public static final ErrorCode UNKOWN_ERROR =  new ErrorCode("UNKNOW_ERROR", "%s");
	//请求缺少参数错误编码
	public static final String APILOGINERR_REQUEST_LACKPARA ="1";
	//请求参数格式错误编码
	public static final String APILOGINERR_REQUEST_PARAFORMAT ="2";
	//内部异常编码
	public static final String APILOGINERR_YTXZ_INTERNAL ="3";
	//请求转发失败
	public static final String APILOGINERR_YTXZ_TRANSFER ="4";
	//未购买云之家
	public static final String APILOGINERR_YUNZHIJIA_NOWG ="5";
	//没有云之家用户信息,在云ERP未匹配
	public static final String APILOGINERR_TENANT_NOUSERINFO ="6";
	//没有ERPSESSION
	public static final String APILOGINERR_ERPSESSION_NOSESSION = "7";
	//未知异常
    public static final String APILOGINERR_UNKOWN = "8";
}
