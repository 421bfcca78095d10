/*
 * Takes a base64 face image from the client, uploads it as multipart form data to a face
 * recognition HTTP service, reads the user id from the JSON reply, and stores that id in
 * CacheLoginData under the client's token. collectFaceImg runs the flow in order: strip the
 * data-URL prefix, reject small images, faceRecognize (through sendMultipartFormData to the URL
 * from getFaceRegServerUrl), fetchOpenId, then sendAiLogin. Transport and parse failures become
 * KDException through throwAIException, and collectFaceImg turns them into a failure map.
 */
package kd.bos.login.ai.service;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.ai.model.CollectImgModel;
import kd.bos.login.model.AIResponseModel;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class FaceLoginService {

    private static Log logger = LogFactory.getLog(FaceLoginService.class);

    /**
     * 采集人脸图片，识别后回调登录接口，返回结果
     */
    public Map<String, Object> collectFaceImg(CollectImgModel paramModel) {
        // The result map always has success; msg is added only when there is a message, and openId
        // and originalResult only when recognition returned without an exception.
        boolean isSuccess = false;
        String msg = null;
        Map<String, Object> result = new HashMap<>();
        String token = paramModel.getToken();
        // 客户端传过来的，经过base64编码的图片字符串
        String imgBase64 = paramModel.getImg();
        // 只需要获取逗号后真正的有效数据，所以采用split方法。数据样例如下：
        // "data:image/jpeg;base64,/9j/4AAQSkZJR"
        // "data:image/png;base64,iVBORw0KGgoAAAAN"
        // "data:image/gif;base64,R0lGODlhyACgAPQA"
        String imgBase64Data;
        // Splitting on the comma drops the data-URL header, e.g. "data:image/png;base64,iVBOR"
        // gives ["data:image/png;base64", "iVBOR"] and index 1 is decoded; a string without a
        // comma is taken as raw base64, and a null img throws here.
        String[] base64Values = imgBase64.split(",");
        if (base64Values.length > 1) {
            imgBase64Data = base64Values[1];
        } else {
            imgBase64Data = imgBase64;
        }
        // Decoding is outside the try, so malformed base64 throws IllegalArgumentException to the
        // caller instead of producing a failure map.
        byte[] imgBytes = Base64.getDecoder().decode(imgBase64Data);
        // Images under 2048 decoded bytes are refused without calling the service; a
        // 2732-character payload ending in one '=' decodes to exactly 2048 bytes and passes.
        if (imgBytes.length < 2048) {
            result.put("success", false);
            result.put("msg", "图片质量较差，无法识别");
            return result;
        }

        try {
            // 返回的openId
            String openId;
            // 原始的请求返回结果
            String originalResult = this.faceRecognize(imgBytes, token + ".png");
            openId = this.fetchOpenId(originalResult);
            // 识别成功
            if (openId != null && !openId.isEmpty()) {
                // sendAiLogin passes an empty login type, so the token's validity is not checked
                // here and success depends only on userId and token being non-empty.
                AIResponseModel resultModel = this.sendAiLogin(openId, token);
                isSuccess = resultModel.isSuccess();
                if (!isSuccess) {
                    msg = "发送openId到登录接口失败！" + resultModel.getData();
                }
                result.put("success", resultModel.isSuccess());
            } else {
                msg = "人脸识别失败！返回的openId为空。";
            }
            result.put("openId", openId);
            result.put("originalResult", originalResult);
        } catch (Exception e) {
            logger.error("asimov collectFaceImg() occur an exception ", e);
            isSuccess = false;
            msg = e.getMessage();
        }
        // This put overrides the one above; it is false after an exception or an empty openId,
        // otherwise the login result.
        result.put("success", isSuccess);
        if (msg != null) {
            result.put("msg", msg);
        }
        return result;
    }

    /**
     * 回调AI接口，传入openId登录
     */
    private AIResponseModel sendAiLogin(String userId, String token) {
        return this.AICallbackByDarwin(userId, token, "");
    }

    private static boolean isEffectiveToken(String token) {
        return CacheLoginData.isEffectiveToken(token);
    }

    /**
     * Empty userId is reported before empty token. The cache entry is written before the
     * voice-only isEffectiveToken check, so it stays stored even when the token is then reported
     * invalid; any other loginType returns success.
     */
    public AIResponseModel AICallbackByDarwin(String userId, String token, String loginType) {
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(token)) {
            String msg = StringUtils.isEmpty(userId) ? "userId is empty." : "token is empty.";
            return new AIResponseModel(false, msg);
        }

        logger.info(String.format("@AI....回调成功，用户:%s ,token: %s", userId, token));
        Map<String, String> mpVoiceCache = new HashMap<String, String>();
        mpVoiceCache.put("userId", userId);
        String cacheType = CacheLoginData.getType4AILogin(token);
        CacheLoginData.setAttributes(cacheType, mpVoiceCache);
        logger.info(String.format("@AI....回调后缓存成功，用户:%s ,token: %s", userId, token));

        if ("voice".equals(loginType)) {
            boolean isSuccess = isEffectiveToken(token);
            return new AIResponseModel(isSuccess, isSuccess ? null : "token " + token + " is invalid.");
        } else {
            return new AIResponseModel(true, null);
        }
    }

    /**
     * 通过人脸服务识别图片
     * @param imgBytes 人脸图片的字节数组
     * @param fileName 文件名
     * @return 返回原始响应JSON
     */
    private String faceRecognize(byte[] imgBytes, String fileName) throws KDException {
        // The body has a single part named "file" streaming the image bytes; protocol and I/O
        // errors are logged and rethrown as KDException naming the error kind.
        Map<String, ContentBody> params = new HashMap<>();

        // 图片
        params.put("file", new InputStreamBody(new ByteArrayInputStream(imgBytes), fileName));

        try {
            String responseString = this.sendMultipartFormData(getFaceRegServerUrl(), params);
            logger.debug("发送消息收到的返回：" + responseString);

            return responseString;
        } catch (ClientProtocolException e) {
            logger.error(e);
            this.throwAIException(e, "face recognize add StringBody occur ClientProtocolException");
        } catch (IOException e) {
            logger.error(e);
            this.throwAIException(e, "face recognize add StringBody occur IOException");
        }

        return "";
    }

    /**
     * 发送基于 multipart/form-data 的表单，并获得服务器响应
     * @param url 服务器URL
     * @param params 需要提交给服务器的参数
     * @return 服务器响应
     */
    private String sendMultipartFormData(String url, Map<String, ContentBody> params) throws ClientProtocolException, IOException {
        // The boundary here must equal the one repeated in the Content-Type header below, or the
        // server cannot split the parts.
        MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, "----------ThIs_Is_tHe_bouNdaRY_$", Charset.defaultCharset());
        if (params != null) {
            // 添加表单字段
            for (Map.Entry<String, ContentBody> entry : params.entrySet()) {
                multipartEntity.addPart(entry.getKey(), entry.getValue());
            }
        }

        HttpPost request = new HttpPost(url);
        request.setEntity(multipartEntity);
        // 设置请求头
        request.addHeader("Content-Type", "multipart/form-data; boundary=----------ThIs_Is_tHe_bouNdaRY_$");
        request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

        // A new client is built per call and its connection manager is shut down in finally, so no
        // connection carries over between calls.
        DefaultHttpClient httpClient = new DefaultHttpClient();

        BufferedReader in = null;
        try {
            // 发送请求，并获得服务器响应
            HttpResponse response = httpClient.execute(request);
            InputStream is = response.getEntity().getContent();
            in = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();

            String line = "";//每行读取到的内容
            // Lines are joined without separators, so line breaks in the reply are lost; the reply
            // is decoded with the platform default charset.
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();
        } finally {
            try {
                if (null != in) {
                    in.close();
                }
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * 从zookeeper获取AI内容发送链接
     */
    private String getFaceRegServerUrl() {
        String key = "AI.face.rec.url";
        // Read from a JVM system property; if it is missing or empty, a built-in default URL is
        // used and the fallback is logged.
        String value = System.getProperty(key);
        if (value == null || value.isEmpty()) {
            value = "http://face-service.example/face";
            logger.info(String.format("AI's %s is not configured at zookeeper. Take the default value %s", key, value));
        }

        return value;
    }

    /**
     * 从响应体获取openId
     */
    private String fetchOpenId(String response) {
        try {
            // Expects a JSON object with a string "uid"; an absent uid yields null, which
            // collectFaceImg treats as failure, and a non-string uid throws ClassCastException.
            HashMap result = JSONUtils.cast(response, HashMap.class);
            return (String) result.get("uid");
        } catch (IOException e) {
            this.throwAIException(e, "fetchOpenId occur IOException");
        }

        return null;
    }

    /**
     * 抛出 AI 相关异常
     */
    private void throwAIException(String msg) throws KDException {
        // The cause is a new RuntimeException, so only the message text is kept.
        throw new KDException(
                new RuntimeException(),
                new ErrorCode("###", msg),
                new Object[0]
        );
    }

    /**
     * 抛出 AI 相关异常
     */
    private void throwAIException(Throwable cause, String msg) throws KDException {
        // Keeps the original exception as cause, so its stack trace stays with the KDException.
        throw new KDException(
                cause,
                new ErrorCode("###", msg),
                new Object[0]
        );
    }
}
