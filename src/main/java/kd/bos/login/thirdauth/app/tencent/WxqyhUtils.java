/*
 * Wraps HTTP GET calls to an enterprise messaging API whose host is taken from the system property
 * wxqyh.host, parsing each JSON reply into a flat String map. Each method logs and returns null on
 * blank input, a transport or parse failure, or a nonzero errcode. getAccess_token caches one
 * token per corpid and secret pair in three static maps guarded by lockObj. Callers fetch a token
 * first and pass it to getUserId, getUserIdByMicroWx or getUserInfo, which exchange a login code
 * for a user id or a user id for the full reply map.
 */
package kd.bos.login.thirdauth.app.tencent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

public class WxqyhUtils {

    private static Log logger = LogFactory.getLog(WxqyhUtils.class);
    /**
     * The three maps share one key, corpid concatenated with corpSecret, and are written together
     * under lockObj: the token string, its lifetime in seconds, and the millisecond time it was
     * stored.
     */
    private static HashMap<String, String> access_token_Map = new HashMap();
    private static HashMap<String, Long> access_token_expires_Map = new HashMap();
    private static HashMap<String, Long> access_token_time_Map = new HashMap();
    private static Object lockObj = new Object();

    public static String getAccess_token(String corpid, String corpSecret) {
        if (null == corpid || corpid.trim().isEmpty()) {
            logger.info("error ::: corpid is null !");
            return null;
        }

        if (null == corpSecret || corpSecret.trim().isEmpty()) {
            logger.info("error ::: corpSecret is null !");
            return null;
        }

        long current_time = System.currentTimeMillis();
        String key = corpid + corpSecret;
        String access_token;
        Long access_token_expires;
        Long access_token_time;
        // The first check takes a snapshot under the lock and compares it outside, so a cache hit
        // holds the lock only for the three reads.
        synchronized (lockObj) {
            access_token = access_token_Map.get(key);
            access_token_expires = access_token_expires_Map.get(key);
            access_token_time = access_token_time_Map.get(key);
        }
        // A token is reused while its age in ms stays below expires_in*1000 minus 30; e.g.
        // expires_in 7200 stored at time t is reused until t+7,199,970 ms. The time and lifetime
        // are read only when a token exists, since all three maps are filled together.
        if (null != access_token
                && (current_time - access_token_time < access_token_expires * 1000 - 30)) {
            logger.debug("from cache get access_token  ");
            return access_token;
        }

        // The second check repeats the test with a fresh clock inside the lock, so when several
        // threads miss at once, only the first fetches and the rest return what it stored.
        synchronized (lockObj) {
            current_time = System.currentTimeMillis();
            // expires_in is in seconds, the timestamps are in milliseconds
            if (null != access_token_Map.get(key)
                    && (current_time - access_token_time_Map.get(key) < access_token_expires_Map
                            .get(key) * 1000 - 30)) {
                logger.debug("from cache get access_token 2 ");
                return access_token_Map.get(key);
            }
            logger.debug("get access_token from wx ");
            StringBuffer access_token_url = new StringBuffer(
                    System.getProperty("wxqyh.host", "https://qyapi.weixin.qq.com") + "/cgi-bin/gettoken?corpid=");
            access_token_url.append(corpid).append("&corpsecret=").append(corpSecret);
            HashMap<String, String> map = null;
            try {
                String data = HttpClientUtils.get(access_token_url.toString());
                // Values are typed as Strings, so errcode is compared with "0" and expires_in goes
                // through Long.valueOf.
                map = JSON.parseObject(data, new TypeReference<HashMap<String, String>>() {
                }, new Feature[0]);
            }
            catch (Exception e) {
              logger.error(e);
            }

            // map stays null when the GET or the parse threw, so network errors return null and
            // leave the cache untouched.
            if (map == null) {
                return null;
            }

            // Only a successful reply writes the cache; the stored time is taken after the
            // response arrives, so a token's age counts from receipt.
            if (map.get("errcode").equals("0")) {
                access_token_Map.put(key, map.get("access_token"));
                access_token_expires_Map.put(key, Long.valueOf(map.get("expires_in")));
                access_token_time_Map.put(key, Long.valueOf(System.currentTimeMillis()));
                return map.get("access_token");
            }
            logger.error(map.get("errmsg"));
        }
        return null;
    }

    /**
     * Exchanges a mini-program js_code for the user id through jscode2session, logging the userid
     * and corpid from the reply.
     */
    public static String getUserIdByMicroWx(String access_token, String code) {
        if (null == code || code.trim().isEmpty()) {
            logger.info("error ::: code is null !");
            return null;
        }
        if (null == access_token || access_token.trim().isEmpty()) {
            logger.info("error ::: access_token is null !");
            return null;
        }

        StringBuffer getUserId_url = new StringBuffer(
                System.getProperty("wxqyh.host", "https://qyapi.weixin.qq.com") + "/cgi-bin/miniprogram/jscode2session?access_token=");
        getUserId_url.append(access_token).append("&js_code=").append(code)
                .append("&grant_type=authorization_code");
        HashMap<String, String> map = null;

        try {
            String data = HttpClientUtils.get(getUserId_url.toString());
            map = JSON.parseObject(data, new TypeReference<HashMap<String, String>>() {
            }, new Feature[0]);
        }
        catch (Exception e) {
           logger.error(e);
        }

        if (map == null) {
            return null;
        }

        if (map.get("errcode").equals("0")) {
            logger.info("wxqyh jscode2session userid: " + map.get("userid"));
            logger.info("wxqyh jscode2session corpid: " + map.get("corpid"));
            return map.get("userid");
        }
        logger.info(map.get("errmsg"));
        return null;
    }

    /**
     * Exchanges a login code for the member id; this reply is read under the key "UserId" with
     * capitals, unlike "userid" in the mini-program reply.
     */
    public static String getUserId(String access_token, String code) {
        if (null == code || code.trim().isEmpty()) {
            logger.info("error ::: code is null !");
            return null;
        }
        if (null == access_token || access_token.trim().isEmpty()) {
            logger.info("error ::: access_token is null !");
            return null;
        }

        StringBuffer getUserId_url = new StringBuffer(
                System.getProperty("wxqyh.host", "https://qyapi.weixin.qq.com") + "/cgi-bin/user/getuserinfo?access_token=");
        getUserId_url.append(access_token).append("&code=").append(code);
        HashMap<String, String> map = null;
        try
        {
            String data = HttpClientUtils.get(getUserId_url.toString());
            map = JSON.parseObject(data, new TypeReference<HashMap<String, String>>() {
            }, new Feature[0]);
        }
        catch (Exception e) {
            logger.error(e);
        }
        if (map == null) {
            return null;
        }

        if (map.get("errcode").equals("0")) {
            return map.get("UserId");
        }
        logger.error(map.get("errmsg"));
        return null;
    }

    /**
     * On success returns the whole parsed reply, errcode and errmsg included, rather than selected
     * fields.
     */
    public static HashMap<String, String> getUserInfo(String access_token, String userId) {
        if (null == userId || userId.trim().isEmpty()) {
            logger.info("error ::: userId is null !");
            return null;
        }
        if (null == access_token || access_token.trim().isEmpty()) {
            logger.info("error ::: access_token is null !");
            return null;
        }
        StringBuffer getUserInfo_url = new StringBuffer(
                System.getProperty("wxqyh.host", "https://qyapi.weixin.qq.com") + "/cgi-bin/user/get?access_token=");
        getUserInfo_url.append(access_token).append("&userid=").append(userId);
        HashMap<String, String> map = null;
        try
        {
            String data = HttpClientUtils.get(getUserInfo_url.toString());
            map = JSON.parseObject(data, new TypeReference<HashMap<String, String>>() {
            }, new Feature[0]);
        }
        catch (Exception e) {
            logger.error(e);
        }
        if (map == null) {
            return null;
        }

        if (map.get("errcode").equals("0")) {
            return map;
        }
        logger.error(map.get("errmsg"));
        return null;
    }
}
