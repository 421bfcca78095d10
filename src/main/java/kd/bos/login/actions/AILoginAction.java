/*
 * Runs AI-assisted login over HTTP: it issues one-time numeric tokens, records which user a
 * recognizer matched to a token, and turns that record into a web session when the browser polls.
 * getVoiceToken registers a token. AICallbackByDarwin, or the voiceprint path in toVoiceLogin,
 * checks that the token is registered and stores the userId in CacheLoginData under the token's
 * AI-login type. AILoginPoll reads and removes that entry, looks up the ERP user, creates a
 * session and stores the session id under a second, token-derived type that getTokenSessionId and
 * generateSessionId read. So a result must be recorded before a poll can log in, and a poll must
 * succeed before any session id can be read. The class also keeps a shared speaking flag and
 * forwards face images to FaceLoginService.
 */
package kd.bos.login.actions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileItemParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.ai.model.CollectImgModel;
import kd.bos.login.ai.service.FaceLoginService;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.AIResponseModel;
import kd.bos.login.model.UserScore;
import kd.bos.login.model.VoiceprintRecResultModel;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class AILoginAction {

    private static Log logger = LogFactory.getLog(AILoginAction.class);
    /**
     * Name of the system property whose value toVoiceLogin passes as the tenant when it resolves
     * the account.
     */
    private static final String KEY_SHOWTENANT_NUMBER = "Show_Tenant_No";



    /**
     * Writes {"token": "<six digits>"} and registers the token, because AICallbackByDarwin later
     * rejects any token that CacheLoginData does not report as effective.
     */
    public void getVoiceToken(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws IOException {
        //生成一个N位数字的AI登录随机token ID，并登记此ID有效
        Map<String,Object> mpData = new HashMap<String, Object>();
        // Adjacent digits always differ, so six digits give 10 × 9^5 = 590490 possible tokens.
        String token = getRandomString(6);
        mpData.put("token",token);
        addVoiceToken(token);

        //返回结果
        String sJson = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, sJson);
    }

    /**
     * 生成指定长度的数字随机串，相邻两位数字不相同
     * @param length 生成随机数的长度
     * @return 数字随机串
     */
    private  String getRandomString(int length){
        String base = "0123456789";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();

        // formerNum is only compared when i > 0, so its starting value of 0 never blocks the first
        // digit, which may itself be 0. A length of 0 yields an empty string.
        int formerNum=0;
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());

            if (i>0){
                // Redraws until the digit differs from the previous one. For example, if the last
                // digit was 3 and 3 is drawn again, it draws once more. On average this takes 10/9
                // draws per digit.
                while (true){
                    if (number==formerNum){
                        number = random.nextInt(base.length());
                    }else {
                        break;
                    }
                }
            }
            sb.append(base.charAt(number));
            formerNum=number;
        }
        return sb.toString();
    }

    //前端轮询判断语音登录结果，登录进去
    public void AILoginPoll(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception
    {
        //判断token ID有效性
        String token = servletRequest.getParameter("token");
        // An empty token ends the request without writing any response body.
        if (StringUtils.isEmpty(token))
        {
            return;
        }

        try
        {
            //检查前端传来的ID是否有效、是否存在，根据参数获取正确的用户ID、租户ID .
            String cacheType = CacheLoginData.getType4AILogin(token);
            Map<String, String> mpVoiceLogin = CacheLoginData.getCache(cacheType);
            String userId = mpVoiceLogin.get("userId");
            // No userId means recognition has not reported for this token yet. The method returns
            // without a body, and the client is expected to poll again.
            if (StringUtils.isEmpty(userId))
            {
                return;
            }
            logger.info(String.format("@AI....前端轮询，token id：%s,user:%s", token, userId ));

            //无论如何都要跑完下面逻辑，并remove ID.
            CacheLoginData.remove(cacheType);

            //取得当前会计核算体系
            String accountIdParameter = mpVoiceLogin.get("accountId");
            String tenantId = mpVoiceLogin.get("tenantId");

            String pollType = servletRequest.getParameter("pollType");
            // Face polls take the account from the request and the tenant from the reverse-proxy
            // tenant code, instead of using the cached values.
            if ("face".equals(pollType)) {
                accountIdParameter = servletRequest.getParameter("accountId");
                tenantId = RevProxyUtil.getTenantCode(servletRequest);
            }

            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

            //根据登录ID取得ERP用户信息，包含用户ID、用户名称、用户OPENID、默认组织。
            Map<String, String> userInfo = LoginUserService.getErpUserInfo(currentCenter, userId);
            if ("1".equalsIgnoreCase(userInfo.get("success"))) // 找到对应的ERP用户
            {
                logger.info("@AI....前端轮询，获得正确的用户数据.");
                // Null or empty fields become "" so the log and response carry no nulls. forgid
                // and favatar are checked with containsKey only, so a key that is present with a
                // null value stays null.
                String userInterId = StringUtils.isEmpty(userInfo.get("fid")) ? "" : userInfo.get("fid");
                String userName = StringUtils.isEmpty(userInfo.get("ftruename")) ? "" : userInfo.get("ftruename");
                String userOpenId = StringUtils.isEmpty(userInfo.get("fopenid")) ? "" : userInfo.get("fopenid");
                String userorgId = userInfo.containsKey("forgid") ? userInfo.get("forgid") : "0"; // 缺少forgid时默认为0
                String avartar = userInfo.containsKey("favatar") ? userInfo.get("favatar") : ""; // 用户头像
                logger.info(String.format("@AI....前端轮询获得用户数据：userInterId=%s userName=%s userOpenId=%s userorgId=%s tenantId=%s", userInterId, userName, userOpenId, userorgId, tenantId));

                //创建用户session会话ID
                String sessionId = SessionUtils.createNewSession(servletRequest, servletResponse, currentCenter,
                        LoginLangUtils.getLoginLanguage(servletRequest), NetAddressUtils.getRemoteHost(servletRequest)
                        , userInfo, LoginClientEnum.WEB);
                logger.info("@AI....前端轮询成功.");

                // 缓存token和sessionid的对应关系，表单轮询时使用
                if (!StringUtils.isEmpty(sessionId)) {

                    Map<String, String> tokenSession = new HashMap<String, String>();
                    tokenSession.put("sessionid", sessionId);

                    // This token-to-session entry is what generateSessionId waits on and what
                    // getTokenSessionId returns.
                    String type = CacheLoginData.getType4AILoginSession(token);
                    CacheLoginData.setAttributes(type, tokenSession);

                    // 将ERP openid和 sessionId的对应关系插入缓存中
                    cacheSessionId(userOpenId, sessionId);

                    //登录成功，向前端返回首页地址
                    String formId = servletRequest.getParameter("formId");
                    if (StringUtils.isEmpty(formId)) {
                        formId = "pc_main_console";
                    }

                    Map<String,String> mpData = new HashMap<String, String>();
                    mpData.put("status","1");
                    // With no formId parameter this gives
                    // "index.html#/dform?formId=pc_main_console".
                    mpData.put("URL", String.format("index.html#/dform?formId=%s",  formId) );
                    mpData.put("username",userName);
                    mpData.put("avatar",avartar);

                    String sJson = JSONUtils.toString(mpData);
                    ActionUtil.writeResponseJson(servletResponse, sJson);
                }
            }
            else //找不到对应用户
            {
                logger.info(String.format("@AI....前端轮询失败，找不到用户,user:%s", userId));
                Map<String,String> mpData = new HashMap<String, String>();
                mpData.put("status","0");
                mpData.put("URL","");
                mpData.put("username","");
                String sJson = JSONUtils.toString(mpData);
                ActionUtil.writeResponseJson(servletResponse, sJson);
            }
        }
        //如有异常，返回异常信息至客户端
        catch (KDException ex)
        {
            // A KDException's numeric error code becomes the response code. Any other exception is
            // reported with code "1" plus its message.
            ErrorCode code = ex.getErrorCode();
            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
        }
        catch (Exception e)
        {
            logger.error(e);
            String resp = LoginUtils.getLoginResponse("1", "系统错误，请联系系统管理员\n" + e.getMessage());
            ActionUtil.writeResponseJson(servletResponse, resp);
        }
    }

    /**
     * Stores the session id in the distributed cache region "ai_command" under "aitoken_" +
     * openId. An empty openId gives the key "aitoken_".
     */
    private void cacheSessionId(String openId, String sessionId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String type = "ai_command";
        String key = "aitoken_" + openId;
        cache.put(type, key, sessionId);
    }


    // 达尔文识别后回调，记录识别出的用户
    public void AICallbackByDarwin(HttpServletRequest servletRequest,
                                   HttpServletResponse servletResponse) throws IOException
    {
        String userId = servletRequest.getParameter("userid");
        String token = servletRequest.getParameter("token");
        String loginType = servletRequest.getParameter("loginType");

        Map<String, Object> mpData = AICallbackByDarwin(userId, token, loginType);
        String sJson = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, sJson);
    }

    /**
     * Returns a map whose "success" is a Boolean, plus "msg" on failure. Both the HTTP callback
     * and generateSessionId use it. userId is checked before token, so if both are empty the
     * message is "userId is empty.".
     */
    private Map<String, Object> AICallbackByDarwin(String userId, String token, String loginType) {
        Map<String, Object> mpData = new HashMap<String, Object>();
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(token)) {
            mpData.put("success", false);
            String msg = StringUtils.isEmpty(userId) ? "userId is empty." : "token is empty.";
            mpData.put("msg", msg);
            return mpData;
        }
        logger.info(String.format("@AI....回调成功，用户:%s ,token: %s", userId, token));

        //先判断token是否有效，无效的token不记录识别结果
        boolean isSuccess = isEffectiveToken(token);
        mpData.put("success", isSuccess);
        if (!isSuccess) {
            mpData.put("msg", "token " + token + " is invalid.");
            return mpData;
        }

        //记录识别结果，供前端轮询判断
        Map<String,String> mpVoiceCache = new HashMap<String, String>();
        mpVoiceCache.put("userId", userId);
        String cacheType = CacheLoginData.getType4AILogin(token);
        // The stored map holds only userId, which AILoginPoll reads and then removes.
        CacheLoginData.setAttributes(cacheType,mpVoiceCache);
        logger.info(String.format("@AI....回调后缓存成功，用户:%s ,token: %s", userId, token));
        return mpData;
    }

    //返回语音登录成功后的sessionid
    public void getTokenSessionId(HttpServletRequest servletRequest,
                       HttpServletResponse servletResponse) throws IOException
    {
        String token = servletRequest.getParameter("token");

        Map<String,Object> mpData = new HashMap<String, Object>();
        // The private overload returns "" when no session entry exists, which this method reports
        // as success false.
        String sessionId = getTokenSessionId(token);
        if (StringUtils.isEmpty(sessionId))
        {
            mpData.put("success", false);
            mpData.put("sessionid","");
        }
        else
        {
            mpData.put("success", true);
            mpData.put("sessionid", sessionId);
        }

        String sJson = JSONUtils.toString(mpData);
        ActionUtil.writeResponseJson(servletResponse, sJson);
    }

    private String getTokenSessionId(String token) {
        String type = CacheLoginData.getType4AILoginSession(token);
        Map<String, String> session = CacheLoginData.getCache(type);
        if (session != null) {
            return session.get("sessionid");
        }
        return "";
    }

    // 语音登录使用，根据声纹模型识别用户，并自动完成苍穹登录
    public void toVoiceLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception {
        // The encoding is set before any parameter is read, because the servlet API ignores it
        // once the request has been parsed.
        servletRequest.setCharacterEncoding("UTF-8");
        String groupId = servletRequest.getParameter("groupId");
        FileItem fileItem = FileItemParser.parseHttpRequest(servletRequest);
        // Only the file name is checked, and case-sensitively, so "a.MP3" is rejected. A null or
        // empty name is also rejected.
        if (!isLegalAudioFile(fileItem.getFileName())) {
            AIResponseModel result = new AIResponseModel(false, "File " + fileItem.getFileName() + " is illegal. Only audio file is permitted.");
            String sJson = JSONUtils.toString(result);
            ActionUtil.writeResponseJson(servletResponse, sJson);
            return;
        }

        // The multipart fields forwarded to the recognition service are the uploaded audio stream,
        // the groupId from the request and realtime set to "no".
        List<HttpClientUtils.FormDataEntity> formDatas = new ArrayList<HttpClientUtils.FormDataEntity>();
        formDatas.add(new HttpClientUtils.FormDataEntity("file", fileItem.getInputStream(), fileItem.getFileName()));
        formDatas.add(new HttpClientUtils.FormDataEntity("groupId", groupId));
        formDatas.add(new HttpClientUtils.FormDataEntity("realtime", "no"));

        AIResponseModel openIdResult = voiceprintRecognize(formDatas);
        if (!openIdResult.isSuccess()) {
            // 识别失败
            String sJson = JSONUtils.toString(openIdResult);
            ActionUtil.writeResponseJson(servletResponse, sJson);
            return;
        }

        // The recognized voiceprint user id is used as the openId both for recording the login and
        // for the ERP user lookup.
        String openId = (String) openIdResult.getData();
        String token = servletRequest.getParameter("token");
        String tenantNo = System.getProperty(KEY_SHOWTENANT_NUMBER);
        String accountIdParameter = servletRequest.getParameter("accountId");
        Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);

        // This call blocks until a separate AILoginPoll request creates the session for this
        // token, or until the wait times out.
        AIResponseModel voiceLoginResult = toVoiceLogin(currentCenter, openId, token);

        // 登录结束之后应该写应答结果
        String sJson = JSONUtils.toString(voiceLoginResult);
        ActionUtil.writeResponseJson(servletResponse, sJson);
    }

    /**
     * The session comes first, so any recognition or timeout failure is returned as-is. A failure
     * in the user lookup is logged and rethrown, so the public toVoiceLogin writes no response for
     * it.
     */
    private AIResponseModel toVoiceLogin(Account currentCenter, String openId, String token) throws Exception {
        //根据声纹模型识别用户，并自动完成苍穹登录

        AIResponseModel sessionResult = generateSessionId(openId, token);
        if (!sessionResult.isSuccess()) {
            return sessionResult;
        }
        String sSessionId = (String) sessionResult.getData();
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("sessionid", sSessionId);

        //写用户信息
        try {
            Map<String, String> userInfo = LoginUserService.getErpUserInfo(currentCenter, openId);
            // 给前端回传值
            result.put("username", userInfo.get("ftruename"));
            result.put("userid", openId);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }

        return new AIResponseModel(true, result);
    }

    /**
     * Records the recognized user through the callback path, then waits for the session that
     * AILoginPoll creates from that record. It checks roughly every 500 ms: lookups run at about
     * 0, 500 … 4000 ms, and the check after 4500 ms exceeds 4000 and returns a timeout, so there
     * are at most about 9 lookups.
     */
    private AIResponseModel generateSessionId(String userId, String token) {
        Map<String, Object> resultMap = AICallbackByDarwin(userId, token, "voice");
        boolean isValid = (Boolean) resultMap.get("success");
        if (!isValid) {
            return new AIResponseModel(false, resultMap.get("msg"));
        }

        String sSessionId = "";
        long iLoginTimeOut = 4000;
        long waitTime = 500;
        long timeStart = System.currentTimeMillis(), timeEnd;
        while (true) {
            timeEnd = System.currentTimeMillis();
            if ((timeEnd - timeStart) > iLoginTimeOut) {
                return new AIResponseModel(false, "login time out, waiting time is " + iLoginTimeOut + " ms");
            }
            sSessionId = getTokenSessionId(token);
            if (sSessionId != null && !sSessionId.isEmpty()) {
                return new AIResponseModel(true, sSessionId);
            }

            //再等一次
            try{
                Thread.sleep(waitTime);
            }
            catch(InterruptedException e){
                logger.error("voiceprint login occur an InterruptedException!", e);
                // The interrupt status is restored before returning, so code further up the thread
                // can still see the interrupt.
                Thread.currentThread().interrupt();
                return new AIResponseModel(false, "login interrupted");
            }
        }
    }

    private AIResponseModel voiceprintRecognize(List<HttpClientUtils.FormDataEntity> formDatas) throws IOException {
        // The recognition URL comes from the AI.voiceprint.rec.url system property and falls back
        // to a fixed default when it is unset or empty.
        String voiceprintRecUrl = System.getProperty("AI.voiceprint.rec.url");
        if (voiceprintRecUrl == null || voiceprintRecUrl.isEmpty()) {
            voiceprintRecUrl = "http://ai.vendor.example:8888/rest/api/voiceprint/identifyFile";
            logger.info("AI.voiceprint.rec.url is not configed,  would use default url: " + voiceprintRecUrl);
        }

        String result = HttpClientUtils.postFormData(voiceprintRecUrl, null, formDatas);
        logger.debug(result);

        VoiceprintRecResultModel model = JSONUtils.cast(result, VoiceprintRecResultModel.class);
        // A missing or empty result list is reported as "voiceprint is not found.".
        if (model.getResultList() == null || model.getResultList().isEmpty()) {
            return new AIResponseModel(false, "voiceprint is not found.");
        }

        List<UserScore> userScores = model.getResultList();
        // The list is sorted in UserScore's natural order, and the first entry with a non-empty
        // userId wins. If every entry lacks a userId, the result is the same not-found failure.
        Collections.sort(userScores);
        for (int i = 0; i < userScores.size(); i++) {
            String userId = userScores.get(i).getUserId();
            if (userId == null || userId.isEmpty()) {
                continue;
            }
            return new AIResponseModel(true, userId);
        }

        return new AIResponseModel(false, "voiceprint is not found.");
    }

    private boolean isLegalAudioFile(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        if (!fileName.endsWith(".mp3") && !fileName.endsWith(".wav")) {
            return false;
        }
        return true;
    }

    /**
     * The cache type takes no token, so one speaking flag is shared by every caller. When the
     * cache has no entry, no response body is written. A missing or empty flag is reported as "0".
     */
    public void getVoiceSayingFlag(HttpServletRequest servletRequest,
                                 HttpServletResponse servletResponse) throws IOException {
        String cacheType = CacheLoginData.getType4VoiceSayingFlag();
        Map<String, String> mpStatus = CacheLoginData.getCache(cacheType);
        if (mpStatus != null) {
            String sayingFlag = mpStatus.get("saying");
            Map<String, Object> mpData = new HashMap<String, Object>();
            if (StringUtils.isEmpty(sayingFlag)) {
                mpData.put("saying", "0");
            } else {
                mpData.put("saying", sayingFlag);
            }
            String sJson = JSONUtils.toString(mpData);
            ActionUtil.writeResponseJson(servletResponse, sJson);
        }
    }

    public void setVoiceSayingFlag(HttpServletRequest servletRequest,
                                   HttpServletResponse servletResponse) throws IOException {
        // An empty "saying" parameter is ignored. This method never writes a response body, even
        // on success.
        String sayingFlag = servletRequest.getParameter("saying");
        if (StringUtils.isEmpty(sayingFlag)) {
            return;
        }

        //记录说话状态，供前端轮询判断
        Map<String, String> mpVoiceCache = new HashMap<String, String>();
        mpVoiceCache.put("saying", sayingFlag);
        String cacheType = CacheLoginData.getType4VoiceSayingFlag();
        CacheLoginData.setAttributes(cacheType, mpVoiceCache);
    }

    //判断token是否有效
    public static boolean isEffectiveToken(String token) {
        return CacheLoginData.isEffectiveToken(token);
    }

    public static void addVoiceToken(String token) {
        CacheLoginData.addVoiceToken(token);
    }

    /**
     * Accepts two input forms. If both the token and img parameters are present, they are used
     * directly. Otherwise the JSON request body is parsed into CollectImgModel, falling back to
     * the redirectParamsAtBody parameter when the body is empty.
     */
    public void collectFaceImg(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        String token = request.getParameter("token");
        String img = request.getParameter("img");

        CollectImgModel paramModel;
        if (token != null && img != null) {
            paramModel = new CollectImgModel();
            paramModel.setToken(token);
            paramModel.setImg(request.getParameter("img"));
        } else {
            Map<String, String> params = this.getAllParameterMap(request);
            String body = params.get("request.body");
            paramModel = JSONUtils.cast(body, CollectImgModel.class);
        }

        FaceLoginService domain = new FaceLoginService();
        Map<String,Object> result = domain.collectFaceImg(paramModel);
        response.setHeader("Content-Type", "application/json;charset=UTF-8");
        try {
            // The result is written as UTF-8 bytes to match the header. A write failure is
            // rethrown unchecked.
            response.getOutputStream().write(JSONUtils.toString(result).getBytes("UTF-8"));
            response.getOutputStream().flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Map<String, String> getAllParameterMap(HttpServletRequest request) {
        Map<String, String> params = this.getParameterMap(request);
        String reqBody = this.getRequestBody(request);
        if (reqBody == null || reqBody.isEmpty()) {
            // An empty body is replaced by the redirectParamsAtBody parameter, and the chosen
            // value is stored under the "request.body" key.
            reqBody = params.get("redirectParamsAtBody");
        }
        params.put("request.body", reqBody);

        return params;
    }

    /**
     * Repeated parameters keep only their first value, so ?a=1&a=2 gives a=1.
     */
    private Map<String, String> getParameterMap(HttpServletRequest request) {
        HashMap<String, String> reqParamMap = new HashMap<String, String>();
        Enumeration<?> names = request.getParameterNames();

        while(names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String[] values = request.getParameterValues(name);
            if (values != null && values.length > 0) {
                reqParamMap.put(name, values[0]);
            }
        }

        return reqParamMap;
    }

    private String getRequestBody(HttpServletRequest request) {
        StringBuffer bodyStr = new StringBuffer();
        String line = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
            // Lines are joined without separators, so a multi-line JSON body becomes a single
            // line. A read failure is logged and returns "", which sends the caller to its
            // parameter fallback.
            while((line = reader.readLine()) != null) {
                bodyStr.append(line);
            }
        }
        catch (Exception e) {
            logger.error(e);
            return "";
        }

        return bodyStr.toString();
    }
}
