/*
 * Holds fixed Chinese error texts; the tenant user queries log several of them and wrap them in
 * KDException messages.
 */
package kd.bos.login.user;

public class ErrorMessage {
    /**
     * 数据库配置或表结构不正确
     */
    public static final String DB_INTRA_ERROR = "数据库配置或表结构不正确，请联系系统管理员!";
    /**
     * 无法加载DBDriver。
     */
    public static final String DB_DRIVER_ERROR = "无法加载DBDriver。";

    /**
     * 用户名或密码错误。
     */
    public static final String USER_OR_PASSWORD_ERROR = "用户名或密码错误。";

    /**
     * 无法获取租户数据库连接
     */
    public static final String DB_GET_ERROR = "无法获取租户数据库连接!";

}
