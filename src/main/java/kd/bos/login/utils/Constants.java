/*
 * Shared keys and fixed values used by the login code. They include system-property names read
 * elsewhere (SMS sender class, code length, message template, timeout), the "1"/"0" flags, page
 * file names and numeric limits. Several fields are public static but not final, so a reassignment
 * at runtime is seen by every user of the class.
 */
package kd.bos.login.utils;

public class Constants {

	public final static String ADMIN_USER = "administrator";
	
	public final static String AUTHTICATION_APPS = "authtication.apps";

	public final static String LOGIN_AFTER_HANDLING = "login.after.handle.classes";
	
	/**
	 * This is the same "1"/"0" pair that BooleanUtils keeps privately, and BooleanUtils.getBoolean
	 * treats only "1" as true.
	 */
	public static String YES = "1";

	public static String NO = "0";
	
	public static int ACCESS_KEY_TIME_OUT = 60;  
	
	public static String LOGIN_USER_KEY = "useraccount";

	public static String LOGIN_PASSWORD_KEY = "password";

	public static String LOGIN_ACCESS_KEY = "accessKey";
	
	public static final String DEFAULT_PASSWORD = "123456";
	
	public static final String YUNZHIJI_APP_HOST_KEY = "YunZhiJiaAppHost";
	
	public static final String YUNZHIJIA_APP_ID_KEY = "YZJAppID";
	
	public static final String YUNZHIJIA_APP_SECURET_KEY = "YZJAppSecret";
	
	public final static String SESSION_NO_NEED_LIMIT_KEY = "login.session.terminalLimit"; 
	
	public final static String USER_PROPERTY_KEY = "UserPropertyKey";
	
	public static final int verifyCode_timeout = 60;

	public static final String OVERTIMEMSG = "已达到本日发送短信次数限制";

	public static final String RESETPWD = "resetpwd";

	public static final int SMS_SENDING_LIMIT = 10;

	/**
	 * Default code length. MessageUtils.getSMSCodelength returns it unless the property named by
	 * SMS_CODE_LENGTH_KEY holds a numeric string.
	 */
	public static final int SMS_CODE_LENGTH = 6;

	public static final String SMS_CODE_LENGTH_KEY = "login.sms.code.length";

	public static final String SMS_CODE_CONTENT_KEY = "login.sms.content";
	

	/**
	 * Property read by MessageUtils.getSMSTimeOut. When it is absent or not numeric, that method
	 * falls back to its own literal 60 and not to verifyCode_timeout.
	 */
	public static final String SMS_CODE_TIMOUT_KEY = "login.sms.timeout";

	/**
	 * Placeholder that MessageUtils.getSMSContent replaces with the code in the configured
	 * template. For example, "Code <<smsCode>>" with "4821" becomes "Code 4821".
	 */
	public static final String SMS_CODE_KEY = "<<smsCode>>";

	/**
	 * The property holds a fully qualified class name, which MessageUtils.sendMessage loads and
	 * instantiates in place of the default sender.
	 */
	public static final String SMS_SENDER = "login.sms.sender";

	public final static String AI_THIRD_APP_SYSTEM_KEY = "aisystem";
	
	public final static String CTLRES = "/kdctlres/";
	
	public final static int DOWNLOAD_CACHE_SIZE = 2048;
	
	public final static String INDEX_NAME = "index.html";

	public final static String MOBILE_INDEX_NAME = "mobile.html";
	
	public final static String lOGIN_NAME = "login.html";
	
	public final static String MOBILE_LOGIN_NAME = "login-mobile.html";
	
	public final static String ERROR_PASS_PREFIX = "errorPass";
	
	public final static String CDN_SERVER_PATH = "cdn.server.path";
	
	public final static String DOWNLOAD_PLUGIN_TEMP_UNZIP_PATH = "download.plugin_temp.unzip_path";

	public static final String ZIP = "zip";

	/**
	 * CommonZIPUtils.isRAR compares this against the lowercased last name part, so it must stay
	 * lowercase.
	 */
	public static final String RAR = "rar";

	public static String VERIFY_CODE_PASSWORD_ERROR = "needVerification";
	
	public static String LOGIN_API_SUPPORT_OLD = "login.api.supprted.old";
	
	public static String LOGIN_API_SUPPORT_OLD_TENANT = "login.api.supprted.old。tenant";
	
	public static String GUEST_USER_ID = "-1";
	
	public static String GUEST_USER_NAME = "Guest";

}
