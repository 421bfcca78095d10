package kd.bos.login.thirdauth.app;

public enum UserType {
	/**
	 * 手机号码
	 */
	MOBILE_PHONE,
	/**
	 * 云之家UId
	 */
	YZJUID,
	/**
	 * uid
	 */
	UID,
	/**
	 * 用户名
	 */
	USER_NAME,
	/**
	 * 邮箱
	 */
	EMAIL,
	/**
	 * 用户ID
	 */
	USER_ID,
	/**
	 * OpenID
	 */
	OPEN_ID;
}
