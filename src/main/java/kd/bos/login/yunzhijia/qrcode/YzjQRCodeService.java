/*
 * Requests a login QR code from the Yunzhijia open API and returns the response as a JSON string.
 * The host, app id and secret are read from system properties, and the caller's callback URL is
 * URL-encoded into a form body. The POST is signed with an OAuth authorization header built over
 * that same URL, method and body. Encoding, signing and I/O failures are logged and rethrown as
 * KDException, each with its own error code.
 */
package kd.bos.login.yunzhijia.qrcode;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.oauth2.OAuth2Utils;
import kd.bos.util.HttpClientUtils;

/**
 * 云之家二维码服务
 */
public class YzjQRCodeService {
    private static Log logger = LogFactory.getLog(YzjQRCodeService.class);
    /**
     * 云之家二维码
     * @param sCallbackURL 扫码后回调地址，KD返回
     */
    public static String getQRCodeInfo(String sCallbackURL){
        String sYunzhijiaHost = System.getProperty("YunZhiJiaAppHost");
        String sAppID = System.getProperty("YZJAppID");
        String sAppSecret = System.getProperty("YZJAppSecret");
        String sQRURL = sYunzhijiaHost+"/openapi/third/v1/space/c/public/getloginercode";

        try {
            Map<String,Object> mpBody = new HashMap<>();
            String sCallBackEncodeURL = URLEncoder.encode(sCallbackURL, "UTF-8");
            mpBody.put("callback", sCallBackEncodeURL);
            // 签名方法
            String oauth_signature_method = null;
            // 时间戳
            long oauth_timestamp = System.currentTimeMillis() / 1000;
            // 随机生成的字符串
            String oauth_nonce = String.valueOf(oauth_timestamp + OAuth2Utils.RAND.nextInt());
            // Oauth 版本
            float oauth_version = 1.0f;
            // The header is computed from sQRURL, "POST" and the current contents of mpBody.
            // Anything added to mpBody after this call would be posted but not signed.
            String sAuthorization = OAuth2Utils.generateAuthorizationHeader(sAppID,sAppSecret,oauth_signature_method,oauth_timestamp,oauth_nonce,oauth_version,null,null,null,sQRURL,mpBody,"POST");
            Map<String,String>  header = new HashMap<>();
            header.put("Authorization",sAuthorization);
            header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
            JSONObject jsonQR = JSONObject.parseObject(HttpClientUtils.post(sQRURL, header, mpBody));
            logger.info("获取云之家二维码成功。");
            // The response is parsed into a JSONObject and serialised back, so the caller receives
            // fastjson's rendering of the response rather than the raw text.
            return jsonQR.toJSONString();
        } catch (UnsupportedEncodingException e) {
            logger.error("云之家二维码回调地址转换错误。",e);
            // Only URLEncoder with "UTF-8" can raise this exception in the try block, so it maps
            // to canNotCast.
            throw new KDException(BosErrorCode.canNotCast,new Object[] {"云之家二维码回调地址转换错误。"});
        } catch (GeneralSecurityException | URISyntaxException e) {
            logger.error("云之家二维码oAuth验证失败。",e);
            throw new KDException(BosErrorCode.oAuthSecurity, new Object[] {"云之家二维码oAuth验证失败。"});
        } catch (IOException e) {
            logger.error("JSON解析失败。",e);
            throw new KDException(BosErrorCode.jSONParsing,new Object[] {"云之家二维码JSON转换失败。"});
        }
    }

}
