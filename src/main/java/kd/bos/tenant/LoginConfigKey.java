/*
 * Holds the string keys used to look up login and tenant configuration, kept as constants so
 * readers and writers share one spelling.
 */
package kd.bos.tenant;

public final class LoginConfigKey {
    public static final String CONFIG_KEY_LOGINTYPE = "login.type";//用于配置登录方式
    public static final String CONFIG_KEY_Ignore_VerifyCode = "Ignore_verifycode";//用于配置登录验证码
    public static final String CONFIG_KEY_YTXZ_HOST = "YTXZHost";//用于配置驾驶舱IP地址
    public static final String CONFIG_KEY_YTXZ_CLIENT_ID = "YTXZClient_ID";//用于配置驾驶舱用户名
    public static final String CONFIG_KEY_YTXZ_CLIENT_SECRET = "YTXZClient_Secret";//用于配置驾驶舱密码
    public static final String CONFIG_KEY_YUNZHIJIA_QR_CALLBACKURL = "YZJQRCallbackURL";// 用于配置二维码回调地址

    public static final String CONFIG_KEY_TENANT_URLMAP_PROPERTIES = "tenant.UrlKeyMap.config";// 用于配置集群名称与集群数据KEY的对应关系
    public static final String CONFIG_KEY_LOGINMCTYPE = "mc.type";
    /**
     * MCApiUtil.getMCAPIInfo reads this key with System.getProperty and appends the API path to
     * its value; when it is unset that call throws loginConfigMissingKey.
     */
    public static final String CONFIG_KEY_MC_SERVERURL = "mc.server.url";// 用于配置管理中心的租户API接口
    public static final String CONFIG_KEY_YZJ_PRIVATE_CLOUD = "login.yzjprivatecloud.properties";// 云之家私有云配置

    public static final String CLUSTER_NAME = "clusterName";
    
}
