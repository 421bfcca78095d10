/*
 * Resolves a Yunzhijia private-cloud light-app ticket into an AppContext with two HTTP GETs. The
 * first exchanges the app id and its secret for an access token, and the second sends the ticket
 * with that token to fetch the user context. The host and the secret come from system properties
 * keyed by tenant id, and the secret's key also includes the app id. Every failure surfaces as a
 * KDException with loginBizException.
 */
package kd.bos.login.yzjprivate.lightapp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class YunzhijiaPcdTicketService {

    private static Log logger = LogFactory.getLog(YunzhijiaPcdTicketService.class);

    private static final String API_GET_TOKEN = "/openauth2/api/token";

    private static final String API_GET_TICKET = "/openauth2/api/getcontext";

    private static final String YZJ_SYY_XTHOST = ".XtHost";

    private static final String YZJ_SYY_APP = ".AppSecrest.";

    public static AppContext getContextByTicket(String tenantId, String appId, String ticket){
        String yzjpcdHost = "";
        if(StringUtils.isEmpty(yzjpcdHost)){
            // The property key is the tenant id plus ".XtHost". For tenant "t1" the key is
            // "t1.XtHost".
            yzjpcdHost = System.getProperty(tenantId + YZJ_SYY_XTHOST );
        }
        // For tenant "t1" and app "a9", the key is "t1.AppSecrest.a9".
        String secret = System.getProperty(tenantId + YZJ_SYY_APP + appId);
        // This check runs before the try, so the exception reaches the caller directly, keeping
        // the appid-specific secret message.
        if (StringUtils.isEmpty(secret)) {
            throw new KDException(LoginErrorCode.loginBizException,
                    new Object []{String.format("云之家私有云轻应用登录，获取app的secret失败，appid=%s", appId)} );
        }
        try {
            String jsToken = HttpClientUtils.get( yzjpcdHost + API_GET_TOKEN
                    + "?grant_type=client_credential&appid=" + encode(appId) + "&secret=" + encode(secret));
            if(StringUtils.isEmpty(jsToken)){
                throw new KDException(LoginErrorCode.loginBizException,
                        new Object[] {String.format("云之家私有云轻应用登录，获取Accesstoken失败，appid=%s", appId)});
            }
            Map<String, String> mpToken = (Map<String, String>)JSONUtils.cast(jsToken,HashMap.class,true);
            // A response without "access_token" leaves token null. encode then sends the text
            // "null" as the access token.
            String token = mpToken.get("access_token");
            String jsTicket = HttpClientUtils.get( yzjpcdHost + API_GET_TICKET
                    + "?ticket=" + encode(ticket) + "&access_token=" + encode(token));

            // An empty ticket response is reported as a login error.
            if(!StringUtils.isNotEmpty(jsTicket)){
                throw new KDException(LoginErrorCode.loginBizException,
                        new Object[] {String.format("云之家私有云轻应用登录，获取ticket上下文失败，appid=%s", appId)});
            }
            // Any of the four fields missing from the context response is stored as null in the
            // AppContext.
            Map<String, String> user = (Map<String, String>)JSONUtils.cast(jsTicket,HashMap.class,true);

            AppContext ctx = new AppContext();

            ctx.setEid(user.get("eid"));
            ctx.setOpenid(user.get("openid"));
            ctx.setMobile(user.get("mobile"));
            ctx.setOrgId(user.get("orgId"));

            return ctx;
        }catch (Exception e){
            logger.error(e);
            throw new KDException(e,LoginErrorCode.loginBizException,
                    new Object []{String.format("云之家私有云轻应用登录失败，appid=%s", appId)});
        }
    }

    /**
     * String.valueOf turns a null value into the literal "null" before encoding, instead of
     * passing null to URLEncoder.
     */
    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }
}
