/*
 * Holds the string constants used as map keys and delimiters when reading control-center data for
 * tenants, sandboxes, accounts (data centers), SSO settings and travel login records.
 * LoginMCServiceApiImpl reads response maps with them: the tenant number and name keys to build
 * TenantInfo, the SSO keys to build LptaParameter, and the trip keys to fill TripInfo. Several
 * constants in different groups carry identical text, such as "eid", "tenantid", "usersourcetype",
 * "keyfile" and the db keys. On any one map, such constants address the same entry.
 */
package kd.bos.dc.mc;

/**
 * Description 控制中心数据Key
 */
public final class MCKey {
  /**
   * 租户沙箱分隔符
   */
  public static final String KEY_TENANT_SANDBOX_DELIMITER = "::::";
  /**
   * 租户ID，租户编号
   */
  public static final String KEY_TENANT_ID = "tenantid";
  /**
   * 租户名称
   */
  public static final String KEY_TENANT_NAME= "tenantname";
  /**
   * 租户号
   */
  public static final String KEY_TENANT_NUMBER = "tenantnumber";
  /**
   * 租户使用中心默认登录方式
   */
  public static final String KEY_TENANT_USERSOURCETYPE = "usersourcetype";
  /**
   * 租户所属开发者code
   */
  public static final String KEY_TENANT_DEVELOPERNO = "developerno";
  /**
   * 沙箱，内部环境下沙箱以KEY_TENANT_SANDBOX_INFO 为key值，外网环境,只有生产，用此值代表生产沙箱
   */
  public static final String KEY_TENANT_SANDBOX = "sandbox";

  /**
   * 租户下的某个沙箱，用于包括db等的链接信息
   */
  public static final String KEY_TENANT_SANDBOX_INFO = "sandboxinfo";
  //sandbox 下得key
  /**
   * 沙箱唯一标识，租户号::::EID
   */
  public static final String KEY_TENANT_SANDBOX_ID = "sandboxid";
  /**
   * 沙箱号，沙箱编号
   */
  public static final String KEY_TENANT_SANDBOX_NUMBER = "sandboxnumber";
  /**
   * 沙箱名称，沙箱名称
   */
  public static final String KEY_TENANT_SANDBOX_NAME = "sandname";
  /**
   * 中心易云界面上的环境eid
   */
  public static final String KEY_TENANT_SANDBOX_EID = "eid";
  /**
   * 隶属易云组织编号
   */
  public static final String KEY_TENANT_SANDBOX_YZJORGNO = "yzjorgno";
  /**
   * 沙箱密钥
   */
  public static final String KEY_TENANT_SANDBOX_KEYFILE = "keyfile";
  /**
   * 是否默认沙箱 0否1是
   */
  public static final String KEY_TENANT_SANDBOX_ISDEFAULT = "isdefault";
  
  //sandbox的DB信息
  public static final String KEY_SANDBOX_DBKEY_DBTYPE = "dbtype";
  /**
   * These keys have the same texts as KEY_DATACENTER_DBKEY_DBIP through
   * KEY_DATACENTER_DBKEY_DBPASSWORD. A lookup with either constant reads the same entry of a given
   * map.
   */
  public static final String KEY_SANDBOX_DBKEY_DBIP = "dbip";
  public static final String KEY_SANDBOX_DBKEY_DBPORT = "dbport";
  public static final String KEY_SANDBOX_DBKEY_DBUSER = "dbuser";
  public static final String KEY_SANDBOX_DBKEY_DBPASSWORD = "dbpassword";
  /**
   * Maps compare the string values, not the constant names. Renaming a constant is harmless, but
   * changing a value changes which entry is read. Lookups must use these texts exactly as written.
   */
  public static final String KEY_SANDBOX_DBKEY_INSTANCELIST = "instancelist";
  public static final String KEY_SANDBOX_DBKEY_ISTNT_ROUTEKEY = "routekey";
  public static final String KEY_SANDBOX_DBKEY_ISTNT_READONLY = "readonly";
  public static final String KEY_SANDBOX_DBKEY_ISTNT_DBINSATNCE = "dbinsatnce";
  
  /**
   * 沙箱Sso是否使用lmbc加密
   */
  public static final String KEY_TENANT_SSO_ISLMBCSENCODE = "islmbcsencode";
  /**
   * 沙箱Sso是口令有效期，当islmbcsencode为false/0时才有效
   */
  public static final String KEY_TENANT_SSO_EXPIRATION = "expiration";
  /**
   * 沙箱Sso是口令公共密钥，当islmbcsencode为false/0时才有效
   */
  public static final String KEY_TENANT_SSO_SECRET = "secret";
  /**
   * 是否生产SSO 验证
   */
  public static final String KEY_TENANT_SSO_IS_PROD = "isProd";
  
  /**
   * 携程用户登录用账套ID
   */
  public static final String KEY_TRIP_INFO_ACCOUNT_ID = "accountid";
  /**
   * 租户ID
   */
  public static final String KEY_TRIP_INFO_TENANT_ID = "tenantid";
  /**
   * 携程用户密码字符串
   */
  public static final String KEY_TRIP_INFO_USER = "user";
  /**
   * 账套ID，账套编号
   */
  public static final String KEY_TENANT_DATACENTER_ID = "datacenterid";
  /**
   * 账套号，账套编号
   */
  public static final String KEY_TENANT_DATACENTER_NUMBER = "datacenternumber";
  /**
   * 账套名称，账套名称
   */
  public static final String KEY_TENANT_DATACENTER_NAME = "datacentername";
  /**
   * 中心易云界面上的环境eid
   */
  public static final String KEY_TENANT_DATACENTER_EID = "eid";
  /**
   * 隶属易云组织编号
   */
  public static final String KEY_TENANT_DATACENTER_YZJORGNO = "yzjorgno";
  /**
   * 沙箱密钥
   */
  public static final String KEY_TENANT_DATACENTER_KEYFILE = "keyfile";
  /**
   * 是否默认沙箱 0否1是
   */
  public static final String KEY_TENANT_DATACENTER_ISDEFAULT = "isdefault";
  /**
   * 账套当前版本
   */
  public static final String KEY_TENANT_DATACENTER_VERSION = "version";
  /**
   * 易云中心地址
   */
  public static final String KEY_TENANT_DATACENTER_YZJURL = "yzjurl";
  /**
   * 易云Web地址
   */
  public static final String KEY_TENANT_DATACENTER_YZJWEB = "yzjweb";
  /**
   * 账套登录方式
   */
  public static final String KEY_TENANT_DATACENTER_LOGIN_TYPE = "logintype";
  /**
   * sso插件，界面传入，用于第三方SSO登录
   */
  public static final String KEY_TENANT_DATACENTER_SSOPLUGIN = "ssoplugin";
  /**
   * 使用中心数据源类型
   */
  public static final String KEY_TENANT_DATACENTER_USER_SOURCE_TYPE = "usersourcetype";
  /**
   * 登录引导标识，default标准版、enterprise企业版、bank银行版
   */
  public static final String KEY_TENANT_DATACENTER_PRODUCT_VERSION = "productversion";
  
  //DataCenter 下得key
  //DB信息
  public static final String KEY_DATACENTER_DBKEY_DBTYPE = "dbtype";
  /**
   * These are the data-center counterparts of the sandbox db keys, with identical texts for type,
   * ip, port, user and password.
   */
  public static final String KEY_DATACENTER_DBKEY_DBIP = "dbip";
  public static final String KEY_DATACENTER_DBKEY_DBPORT = "dbport";
  public static final String KEY_DATACENTER_DBKEY_DBUSER = "dbuser";
  public static final String KEY_DATACENTER_DBKEY_DBPASSWORD = "dbpassword";
  /**
   * The loadfactor and defaultproperties keys exist only in this data-center group and have no
   * sandbox counterpart.
   */
  public static final String KEY_DATACENTER_DBKEY_LOADFACTOR = "loadfactor";
  public static final String KEY_DATACENTER_DBKEY_DEFAUT_PROPERTIES = "defaultproperties";
  /**
   * 登录次数cache的key 
   */
  public static final String LOGIN_TIMES_KEY = "login_cache_times";
}
