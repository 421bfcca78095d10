/*
 * Authenticates a user against the cloud passport service in two HTTP calls and returns the
 * outcome in a UserAuthResult. The username and password are posted, with client credentials read
 * from JVM system properties, to obtain an access token. That token then fetches the work circles
 * the user has joined. Each circle's eid is parsed to a Long, the list is cached under a key
 * derived from the user's uid, and the uid becomes the user key of a successful result. A blank
 * reply, a reply that cannot be parsed or a nonzero errcode ends the call early with success false
 * and an error description.
 */
package kd.bos.login.thirdauth.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.model.AccessTokenInfo;
import kd.bos.login.model.UserOrgsInfo;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.HttpUtils;

/**
 * 云之家公有云登录的用户验证
 * 1、验证方法，通过云之家公有云登录的用户名和密码到云之家用户中心获取用户的Uid和加入的Eid列表；
 */
public class YzjPubCloudAuth implements LoginUserAuth {

    /**
     * Used only for progress messages; failures are reported through the returned result rather
     * than logged.
     */
    private Log logger = LogFactory.getLog(YzjPubCloudAuth.class);

    /**
     * Service-side failures are returned, not thrown, but any exception from the HTTP helpers, the
     * JSON cast or eid parsing is not caught here and reaches the caller.
     */
    @Override
    public UserAuthResult userAuthrize(UserAccount user, Account dataCenter) throws Exception {
        //UserAuth接口返回对象的初始化
        UserAuthResult uar = new UserAuthResult();

        // Starts as a failure so every early return below reports success false; only the final
        // block sets it to true.
        uar.setSucess(false);
        //用户信息
        String userName = user.getAccount();
        String userPassword = user.getPassword();
        //云之家参数从JVM参数中获取
        String ytxzHost = System.getProperty("YTXZHost");
        // These properties must be set at JVM startup; a missing host makes the URL start with
        // "null/", and missing client values are put into the body as null.
        String ytxzClient_ID = System.getProperty("YTXZClient_ID");
        String ytxzClient_Secret = System.getProperty("YTXZClient_Secret");

        //第一阶段获取用户云通行证AccessToken,方法为post，步骤如下
        //1、组织http post时的header和Body
        Map<String, String> mpHeader = new HashMap<>();
        // The header declares the body as form fields, so the token endpoint receives username,
        // password, client_id and client_secret as name-value pairs.
        mpHeader.put("Content-Type", "application/x-www-form-urlencoded");
        Map<String, Object> mpBody = new HashMap<>();
        mpBody.put("username", userName);
        mpBody.put("password", userPassword);
        mpBody.put("client_id", ytxzClient_ID);
        mpBody.put("client_secret", ytxzClient_Secret);

        //2、组织URL
        String sURL = ytxzHost + "/" + "auth/user/access_token";
        logger.info("开始获取登陆用户的金蝶云通行证AccessToken。");
        String jsonTxzAccessToken = HttpClientUtils.post(sURL, mpHeader, mpBody);
        // A blank reply means no token response arrived at all, which is reported apart from a
        // reply that carries an error code.
        if (StringUtils.isBlank(jsonTxzAccessToken)) {
            String sResult = "云之家公有云登录:无法获取金蝶云通行证AccessToken。";
            uar.setErrDesc(sResult);
            return uar;
        }
        AccessTokenInfo ati = null;
        ati = JSONUtils.cast(jsonTxzAccessToken, AccessTokenInfo.class, true);
        // Separates two failures: nothing was parsed, or the parsed reply has no data or a nonzero
        // errcode, in which case the service's Chinese description is passed on to the user.
        if (ati == null) {
            uar.setErrDesc("云之家公有云登录:获取登陆用户的云通行证AccessToken失败。");
            return uar;
        } else if (ati.getData() == null || ati.getErrcode() != 0) {
            uar.setErrDesc("云之家公有云登录:" + ati.getDescription_cn());
            return uar;
        }
        logger.info("获取登陆用户的云通行证AccessToken成功。");
        logger.info("开始获取登陆用户的云之家工作圈。");
        String sAccessToken = ati.getData().getAccess_token();
        // The token is appended to the query string as is, without URL encoding, and the GET sends
        // no body.
        sURL = ytxzHost + "/" + "passport/user/orgs" + "?access_token=" + sAccessToken;
        String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);
        if (StringUtils.isBlank(jsonTxzUserOrgs)) {
            uar.setErrDesc("云之家公有云登录:无法获取登录用户的云之家工作圈。");
            return uar;
        }
        UserOrgsInfo orgsInfo = null;
        orgsInfo = JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class, true);
        // An empty circle list counts as a failure, so a user who has joined no circle cannot log
        // in this way.
        if (orgsInfo == null || orgsInfo.getData() == null || orgsInfo.getErrcode() != 0 || orgsInfo.getData().isEmpty()) {
            uar.setErrDesc("云之家公有云登录:无法获取登录用户的云之家工作圈。");
            return uar;
        }
        //组织登录用户加入的云之家工作圈列表
        List<Long> sEids = new ArrayList<Long>();
        // A non-numeric eid throws NumberFormatException out of the method instead of producing a
        // failed result.
        for (UserOrgsInfo.Data data : orgsInfo.getData()) {
            sEids.add(Long.valueOf(Long.parseLong(data.getEid())));
        }

        //将加入的工作圈列表缓存在Login服务器缓存中
        String cacheType = CacheLoginData.getType4YzjUserTenantList(String.valueOf(ati.getData().getUid()));
        Map<String, String> mpYzjKey = new HashMap<String, String>();
        mpYzjKey.put("EidList", sEids.toString());
        CacheLoginData.setAttributes(cacheType, mpYzjKey);

        //返回UID作为用户的KEY
        uar.setUserType(UserProperType.YunzhijiaUId);
        // On success the user key is the passport uid, not the login name, and the same eid list
        // that was cached is returned to the caller.
        uar.setUser(ati.getData().getUid());
        uar.setJoinedEids(sEids);
        uar.setSucess(true);
        logger.info("获取登陆用户的云之家工作圈API成功。");

        return uar;
    }
}
