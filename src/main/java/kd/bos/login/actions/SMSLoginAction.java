/*
 * Provides login by SMS code in two steps. sendMessage checks the request, generates a random
 * numeric code, sends it to the user's phone (or to the phone configured for the administrator)
 * and caches it under the "resetpwd" type keyed by user name. login then compares the submitted
 * smsCode with that cached value, clears it, and calls loginByPhone. loginByPhone fetches the user
 * record, creates a session unless activation is still pending, and answers with JSON. Errors in
 * both steps are written as JSON with success false through outputSMSError.
 */
package kd.bos.login.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.Constants;
import kd.bos.util.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang.StringUtils;

public class SMSLoginAction {
    
    private static Log logger = LogFactory.getLog(LoginAction.class);
    
    /**
     * Replies with success and timeout on success, so the client knows how long the code stays
     * valid.
     */
    public void sendMessage(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception{
        try{
            // When the verify-code check fails, this method returns without writing anything
            // itself.
            if(!LoginUtils.proveSMSVerifyCode(servletRequest, servletResponse,false)) return;
            String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
            // administrator is the only name accepted without a phone number format; for it the
            // code goes to the phone stored on its user record.
            if(!"administrator".equals(userName) && !ValidationUtils.isPhone(userName)){
                throw new KDException(LoginErrorCode.loginBizException, String.format("不正常的手机号码。", userName));
            }
            String tenantId =RevProxyUtil.getTenantCode(servletRequest);
            // The tenant code is read from the request and replaced by a default when needed; an
            // empty result is rejected below.
            tenantId = LoginAction.getDefaultTenant(tenantId);
            logger.info(String.format("SMSLoginAction.login(headerTenantId=%s)", tenantId));
            String accountIdParameter = servletRequest.getParameter("accountId");
            if (StringUtils.isEmpty(tenantId)) {
                throw new KDException(LoginErrorCode.loginBizException, String.format("租户信息不能为空。", userName));
            } 
            boolean isOk = true;
            // The existence check is skipped for administrator.
            if(!"administrator".equals(userName)){
                //判断用户是否存在
                isOk = LoginUserService.checkUserExisting(tenantId, accountIdParameter, userName);
                if(!isOk){
                    throw new KDException(LoginErrorCode.loginBizException, String.format("用户在系统中不存在。", userName));
                }
            }
            
            // The daily sending limit is checked per user name before a code is generated or sent.
            if(LoginUtils.isReachSendingMax(userName)){
                throw new KDException(LoginErrorCode.loginBizException, "已达到本日发送短信次数限制");
            }
            
            // The code is a random digit string whose length comes from configuration, so a
            // configured length of 6 gives a six-digit code.
            String code = kd.bos.util.StringUtils.randomNumber(MessageUtils.getSMSCodelength());
            
            String sendMessage =MessageUtils.getSMSContent(code);
            if(!"administrator".equals(userName)){
                // For ordinary users the user name itself is used as the destination phone number.
                isOk =  MessageUtils.sendMessage(userName, sendMessage);
            }
            else {
                Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
                
                Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
                
                // The administrator's phone is read from the fphone field of its user record in
                // the resolved account; a missing record or an empty phone stops sending.
                Map<String, String> mapUser = LoginUserService.getErpUserInfoByPhone(currentCenter, "administrator", lang.getLangTag());
                String phone =null;
                if(mapUser != null){
                    phone = mapUser.get("fphone");
                }
                if(StringUtils.isEmpty(phone)){
                    throw new KDException(LoginErrorCode.loginBizException, "管理员没有配置手机号码!");
                }
                isOk =  MessageUtils.sendMessage(phone, sendMessage);
            }
            if(!isOk){
                throw new KDException(LoginErrorCode.loginBizException, "校验码发送失败!");
            }
            int timeout = MessageUtils.getSMSTimeOut();
            // The cached code is stored under the same type and key that login reads, and expires
            // after the same timeout that is returned to the client.
            CacheLoginData.setAttribute("resetpwd", userName, code, timeout);
            Map<String, Object> mpData = new HashMap<String, Object>();
            mpData.put("success", true);
            mpData.put("timeout", timeout);
            
            String result = JSONUtils.toString(mpData);
            
            ActionUtil.writeResponseJson(servletResponse, result);
        }
        catch(KDException ex){
            logger.error(ex);
            outputSMSError(servletResponse, ex.getMessage());
        }
        catch(Exception e){
            logger.error(e);
            KDException kd = new KDException(LoginErrorCode.loginBizException,
                                             "系统错误，请联系系统管理员\n" + e.getMessage());
            outputSMSError(servletResponse,kd.getMessage());
        }
    }
    
    /**
     * Writes the error as JSON with success false and msg set to the message.
     */
    private void outputSMSError(HttpServletResponse servletResponse,String message)throws IOException{
        Map<String, Object> mpData = new HashMap<String, Object>();
        mpData.put("success", false);
        mpData.put("msg", message);
        String result = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, result);
    }
    
    public void login(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {
        // This check runs outside the try block, so exceptions from it are not converted into a
        // JSON error here.
        if(!LoginUtils.proveSMSVerifyCode(servletRequest, servletResponse,true)) return;
        try {
            String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
            // Unlike sendMessage there is no administrator exception, so only phone-number user
            // names can log in here.
            if(!ValidationUtils.isPhone(userName)){
                throw new KDException(LoginErrorCode.loginBizException, String.format("不正常的手机号码。", userName));
            }
            String tenantId =RevProxyUtil.getTenantCode(servletRequest);
            tenantId = LoginAction.getDefaultTenant(tenantId);
            logger.info(String.format("SMSLoginAction.login(headerTenantId=%s)", tenantId));
            String accountIdParameter = servletRequest.getParameter("accountId");
            if (StringUtils.isEmpty(tenantId)) {
                throw new KDException(LoginErrorCode.loginBizException, String.format("租户信息不能为空。", userName));
            }

            boolean isOk = LoginUserService.checkUserExisting(tenantId, accountIdParameter, userName);
            if(!isOk){
                throw new KDException(LoginErrorCode.loginBizException, String.format("用户在系统中不存在。", userName));
            }
            String code =  CacheLoginData.getAttribute("resetpwd", userName);
            
            String mobileCode = servletRequest.getParameter("smsCode");
            // A missing or empty cached code is treated as expired; a code that does not match the
            // submitted smsCode is rejected as well.
            if(!StringUtils.isNotEmpty(code) ){
                throw new KDException(LoginErrorCode.loginBizException, String.format("手机验证码不正确或者已经过期。", userName));
            }
            if(!code.equals(mobileCode)){
                throw new KDException(LoginErrorCode.loginBizException, String.format("手机验证码不正确或已经过期。", userName));
            }
            // The cached code is overwritten with an empty string before logging in, so a second
            // attempt with the same code fails the empty-code check above.
            CacheLoginData.setAttribute("resetpwd", userName, "", MessageUtils.getSMSTimeOut());
            loginByPhone(servletRequest, servletResponse, userName);
        }
        catch(KDException ex){
            logger.error(ex);
            outputSMSError(servletResponse, ex.getMessage());
        }
        catch(Exception e){
            logger.error(e);
            KDException kd = new KDException(LoginErrorCode.loginBizException,
                                             "系统错误，请联系系统管理员\n" + e.getMessage());
            outputSMSError(servletResponse,kd.getMessage());
        }
        
    }

    /**
     * Loads the user by phone in the resolved account, decides whether activation is still needed,
     * creates a session only when it is not, and writes the JSON answer with the redirect target.
     */
    private void loginByPhone(HttpServletRequest request, HttpServletResponse response,String user)
            throws KDException, Exception {
        Map<String, String> userInfo = null;
        Lang lang = LoginLangUtils.getLoginLanguage(request);

        String tenantId = RevProxyUtil.getTenantCode(request);
        String accountIdParameter = request.getParameter("accountId");
        Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

        userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user,lang.name());
        
        // A null record, or a success field equal to Constants.NO in any case, means the user has
        // no account.
        if (userInfo == null
            || Constants.NO.equalsIgnoreCase(userInfo.get("success")))
            // fail to get erp account info
        {
            throw new KDException(LoginErrorCode.loginBizException, "您的账号在系统中不存在!");
        }
        
        logger.info(String.format("用户%s根据租户获取的ERP账号数据:%s", user,userInfo.toString()));
        
        String userName = userInfo.get("ftruename");
        // forgid defaults to "0" only when the key is absent; a present key keeps its value even
        // if that value is null.
        String userorgId = "0";
        if(userInfo.containsKey("forgid")){
            userorgId = userInfo.get("forgid");
        }
        userInfo.put("ftruename", userName);
        userInfo.put("forgid", userorgId);
        
        String register = userInfo.get("fisregisted");
        String factive = userInfo.get("fisactived");
        boolean needActive =false;
        // administrator skips both checks. For other users an unregistered flag is an error, while
        // an activation flag that is not exactly Constants.YES, including a missing one, only
        // marks the login as needing activation.
        if (!"administrator".equals(user)) {
            if(Constants.NO.equals(register)){
                throw new KDException(LoginErrorCode.loginBizException, "用户没有注册，请先注册。");
            }
            else if(!Constants.YES.equals(factive)){
                needActive =true;
            }
        }
        
        String accessToken="";
        if(!needActive){
                // The session is created with the WEB client type and its return value is sent
                // back as accesstoken; when activation is needed accesstoken stays empty.
                accessToken = SessionUtils.createNewSession(request, response, currentCenter, lang,NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.WEB);
            logger.info("客户 端类型  :" + AgentUtil.getClienyId(request) + ",用户名:" + request.getRemoteHost() + ",访问地址:"
                        + request.getRemoteAddr());
            logger.info("@Yunzhijia_Login...构造完成Session,校验是否进行Key文件缓存.");
          
            // The account's Eid and key file are cached only while that account's cache entry is
            // missing or empty; null values are stored as empty strings.
            Map<String, String> cacheKey = CacheLoginData.getCache(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()));
            if(cacheKey ==null || cacheKey.size()==0){
                logger.info("@Yunzhijia_Login...开始缓存租户的Eid和Key文件。");
                Map<String, String> mpYzjEidKeyData = new HashMap<String, String>();
                mpYzjEidKeyData.put("Eid", currentCenter.getEid() == null ? "" : currentCenter.getEid());
                mpYzjEidKeyData.put("KeyData", currentCenter.getKeyFile() == null ? "" : currentCenter.getKeyFile());
                CacheLoginData.setAttributes(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()), mpYzjEidKeyData);
                logger.info("@Yunzhijia_Login...完成缓存租户的Eid和Key文件。");
            }
        }
        
        String redirect = request.getParameter("redirect");
        if (StringUtils.isEmpty(redirect)) {
            redirect = "index.html";
        }
        else{
            // When a redirect parameter is given, the whole query string minus "redirect=" becomes
            // the target, so "redirect=a.html&x=1" yields "a.html&x=1".
            String qs = request.getQueryString();
            if (qs != null) {
                redirect = qs.replace("redirect=", "");
            }
        }
        // Any target that fails the environment check falls back to index.html.
        if (!LoginUtils.isSelfEnvironment(redirect, request)) {
            redirect = "index.html";
        }

        
        Map<String, Object> map = new HashMap<String, Object>();
        // errorcode is always 0 here; needActive and phone are added only when activation is
        // pending, and username carries the record's ftruename.
        map.put("errorcode", 0);
        if(needActive) {
            map.put("needActive", 1);
            map.put("phone", user);
        }
        map.put("RedirectURL", redirect);
        map.put("accesstoken", accessToken);
        map.put("username", userName);
        
        String result = JSONUtils.toString(map);
        
        ActionUtil.writeResponseJson(response, result);
    }

}
