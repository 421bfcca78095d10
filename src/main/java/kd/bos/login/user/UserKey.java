/*
 * Collects the string keys used in the user result maps. Several of them, such as fid, ftruename
 * and fphone, equal the lower-cased column names, while success and userType are not columns.
 */
package kd.bos.login.user;

/**
 * Final and holds only constants; the keys that MCLoginUserService fills are success, ftruename,
 * fphone, fid and fuid.
 */
public final class UserKey {
	/**
	 * 查询返回：是否验证成功
	 */
	public static final String KEY_USER_SUCCESS = "success";
	/**
	 * 查询返回：用户ID
	 */
	public static final String KEY_USER_ID = "fid";
	/**
	 * 查询返回：OPENID
	 */
	public static final String KEY_USER_OPENID = "fopenid";
	/**
	 * 查询返回：UID，支持云之家公有云用户
	 */
	public static final String KEY_USER_UID = "fuid";
	/**
	 * 查询返回：EID，支持云之家公有云用户
	 */
	public static final String KEY_USER_EID = "feid";
	/**
	 * 查询返回：用户的真实姓名
	 */
	public static final String KEY_USER_TRUENAME = "ftruename";
	/**
	 * 查询返回：用户的手机号码
	 */	
	public static final String KEY_USER_PHONE = "fphone";
	/**
	 * 查询返回：用户的头像
	 */
	public static final String KEY_USER_AVATAR = "favatar";
	/**
	 * 查询返回：用户的所属组织
	 */
	public static final String KEY_USER_ORGID = "forgid";
	/**
	 * 查询返回：数据库连接的驱动
	 */
	public static final String KEY_DB_DRIVER = "db_driver";
	/**
	 * 查询返回：数据库连接的URL
	 */
	public static final String KEY_DB_URL = "db_url";

	/**
	 * 查询返回：用户类型
	 */
	public static final String KEY_USER_TYPE = "userType";
	/**
	 * 启用状态
	 */
	public static final String KEY_USER_ISACTIVED = "fisactived";
	/**
	 * 是否需要注册
	 */
	public static final String KEY_USER_ISREGISTED = "fisregisted";
	
}
