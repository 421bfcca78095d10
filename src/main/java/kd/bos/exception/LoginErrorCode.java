/*
 * Static table of login error codes, each built with a "login." prefix on its code and a message
 * template whose %s placeholders take format arguments.
 */
package kd.bos.exception;

/**
 * 登录错误码
 */
public class LoginErrorCode {
	private static final String LOGIN_ERROR_CODE_PREFIX = "login.";

	private static final ErrorCode loginErr(String errorCode, String message) {
		return new ErrorCode(LOGIN_ERROR_CODE_PREFIX + errorCode, message);
	}

	/**
	 * The private constructor keeps the class as a constant holder only.
	 */
	private LoginErrorCode() {

	}
	
	public static final ErrorCode systemError = loginErr("systemError", "系统内部异常。");

	public static final ErrorCode loginPluginNotFound = 
			loginErr("loginPluginNotFound","未发现登录插件: %s");

	/**
	 * The field name and its code differ: this code is "login.loginConfigKeyMissing".
	 */
	public static final ErrorCode loginConfigMissingKey = 
			loginErr("loginConfigKeyMissing", "配置中心未配置对应Key: %s");
	
	public static final ErrorCode loginConfigWrongValue = 
			loginErr("loginConfigWrongValue", "配置中心对应Key-Value错误: %s");
	
	/**
	 * A bare %s template means the whole text comes from the caller's argument.
	 */
	public static final ErrorCode loginMCServerFailed = loginErr("loginMCServerFailed","%s");
	
	public static final ErrorCode loginBizException = loginErr("loginBizException","%s");
}
