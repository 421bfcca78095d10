package kd.bos.session;

/**
 * 	会话键
 * */
public class SesssionAttributes {
	
	/**
	 * 租户ID
	 */
	public static final String key_tenantId = "tenantId";
	/**
	 * 用户账套ID
	 */
	public static final String key_accountId = "accountId";
	/**
	 * 用户语言
	 */
	public static final String key_language = "language";
	/**
	 * 用户ID
	 */
	public static final String key_userId = "userId";
	/**
	 * 用户uid
	 */
	public static final String key_uId = "uid";
	/**
	 * 用户名称
	 */
	public static final String key_userName = "userName";
	
	/**
	 * 用户OpenID
	 */
	public static final String key_userOpenId = "userOpenId";
	/**
	 * 用户类型
	 */
	public static final String key_userType = "userType";
	/**
	 * 用户默认组织ID
	 */
	public static final String key_orgId = "orgId";
	/**
	 * 用户登录时间
	 */
	public static final String key_loginTime = "loginTime";
	/**
	 * 用户登录IP
	 */
	public static final String key_loginIP = "loginIP";
	/**
	 * 用户工作沙盒ID
	 */
	public static final String key_sandboxId = "sandboxId";
	
	/**
	 * 登录云之家应用ID
	 */
	public static final String key_yzjAppId = "yzjAppId";
	
	/**
	 * 登录云之家应用票据
	 */
	public static final String key_yzjAppTicket = "yzjAppTicket";
	
	
	/**
	 * org用于权限过滤
	 */
	public static final String KEY_LOGIN_ORG = "loginOrg";
	
	/**
	 * client用于权限过滤
	 */
	public static final String KEY_CLIENT = "client";
	
	
}
