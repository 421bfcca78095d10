/*
 * Builds and reads time-limited URL parameters that carry a session id. The encrypt methods join
 * an id and the current time with ~~, Base64-encode the text and URL-encode it into a query
 * parameter. The decrypt methods read that parameter back from a servlet request, split it and
 * compare elapsed time against a limit. Attachment and access-token links use a fixed 30-minute
 * limit, while message-login links store their own limit and get a freshly copied session from
 * SessionManager.
 */
package kd.bos.session;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class EncreptSessionUtils {
	
	private static Log logger = LogFactory.getLog(EncreptSessionUtils.class);
	
	/**
	 * Both decrypt methods return this when the embedded timestamp is past the allowed limit, so
	 * callers must test for it before using the result as a session id.
	 */
	public static final String KEY_SESSION_TIMEOUT = "-1";
	
	/**
	 * session 分隔符
	 */
	private static final String KEY_SESSION_SPLITOR = "~~";
	
	/**
	 * session 失效时间默认为30分钟
	 */
	private static final long KEY_SESSION_DURATON_ATTACHEMENT = 30 * 60 * 1000;
	
	/**
	 * 附件加密会话参数名
	 */
	private static final String KEY_PREFIX_SESSION_ATTACHMENT = "kdedcba";
	/**
	 * 短信登录加密Session参数名
	 */
	public static final String KEY_PREFIX_SESSION_MESSAGE = "kdMessageLogin";
	
	/**
	 * 对预览Session加密
	 */
	public static String encryptSession(String qs) {
		String visitorSessionid = RequestContext.get().getGlobalSessionId();
		// For example, id abc stamped at 1700 ms gives abc~~1700 before encoding.
		String value = visitorSessionid + KEY_SESSION_SPLITOR + System.currentTimeMillis();
		Base64.Encoder encoder = Base64.getEncoder();
		try {
			String encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));
			// Always joins with &, so qs must already contain a query part.
			return qs + "&" + KEY_PREFIX_SESSION_ATTACHMENT + "=" + URLEncoder.encode(encodeValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if UTF-8 is unsupported, leaving the query unchanged.
		return qs;

	}
	
	//手机端一次性access token
	public static String encryptAcessToken(String url,String accessToken)throws UnsupportedEncodingException{
		String value=accessToken+KEY_SESSION_SPLITOR+System.currentTimeMillis();
		Base64.Encoder encoder = Base64.getEncoder();
		String encodeValue = encoder.encodeToString(value.getBytes("UTF-8"));
		String flag="&";
		// A ? starts the query when url has none, otherwise & appends: /a becomes /a?name=value,
		// and /a?x=1 becomes /a?x=1&name=value.
		if(url!=null&&url.indexOf("?")==-1){
			flag="?";
		}
		return url+flag+KEY_PREFIX_SESSION_ATTACHMENT + "=" + URLEncoder.encode(encodeValue, "UTF-8");
	}
	
	/**
	 * 获取有效的sessionid 
	 */
	public static String decryptSessionId(HttpServletRequest request) {
		// getParameter returns the value already URL-decoded, so only Base64 decoding is left.
		// Access-token links use this same parameter name, so for them the result is the access
		// token.
		String ensession = request.getParameter(KEY_PREFIX_SESSION_ATTACHMENT);
		
		if(StringUtils.isEmpty(ensession)) {
			return null;
		}
		
		try {
			Base64.Decoder decoder = Base64.getDecoder();
			String desession =  new String(decoder.decode(ensession),"UTF-8");
			String[] parts = desession.split(KEY_SESSION_SPLITOR);
			// A value without ~~ throws here, and the catch below returns null; so does bad
			// Base64.
			long timestamp = Long.parseLong(parts[1]);
			long duration = System.currentTimeMillis() - timestamp;
			// Example: stamped at 1000 ms and read at 1801001 ms gives 1800001, which is over
			// 1800000, so -1.
			if(duration > KEY_SESSION_DURATON_ATTACHEMENT) {
				return KEY_SESSION_TIMEOUT;
			} else {
				return parts[0];
			}
		} catch (Exception e) {
			// 解密失败不做处理
		}
		return null;
	}
	
	/**
	 * 对短信登录生成的Session加密
	 * @param duration 有效时长（毫秒）
	 */
	public static String encryptMessageLoginSession(String url, long duration) {
		// Copies the identity fields of the current request context into a new session, then puts
		// its id, the time and the duration into the link.
		RequestContext rx = RequestContext.get();
		SessionInfo si = new SessionInfo();
		si.setTenantId(rx.getTenantId());
		si.setSandboxId(rx.getSandboxId());
		si.setAccountId(rx.getAccountId());
		si.setOrgId(String.valueOf(rx.getOrgId()));
		si.setUserId(rx.getUserId());
		si.setUserName(rx.getUserName());
		si.setUserOpenId(rx.getUserOpenId());
		si.setUserType(rx.getUserType());
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		si.setLoginTime(df.format(new Date()));
		
		String session = "";
		Base64.Encoder encoder = Base64.getEncoder();
		try {
			// duration is in milliseconds but the session timeout is in seconds, so 600000 becomes
			// 600. A duration beyond int range makes parseInt throw NumberFormatException, which
			// the catch below does not handle.
			String visitorSessionid = SessionManager.copySession(si, Integer.parseInt(String.valueOf(duration))/1000);
			// Three fields, id~~start~~duration, which decryptMessageLoginSessionId reads as parts
			// 0 to 2.
			String value = visitorSessionid + KEY_SESSION_SPLITOR + System.currentTimeMillis() + KEY_SESSION_SPLITOR + duration;
			String base64Session = encoder.encodeToString(value.getBytes("UTF-8"));
			base64Session = base64Session.replaceAll("\r\n", "");
			session = URLEncoder.encode(base64Session, "UTF-8");
			logger.debug("短信登录加密Session");
		} catch (UnsupportedEncodingException e) {
			logger.error(e);
		}
		
		// If encoding fails, session stays empty and the parameter is appended with no value.
		return url + "&" + EncreptSessionUtils.KEY_PREFIX_SESSION_MESSAGE + "=" + session;
	}
	
	/**
	 * 获取短信登录 - 有效的sessionid 
	 */
	public static String decryptMessageLoginSessionId(HttpServletRequest request) {
		String ensession = request.getParameter(KEY_PREFIX_SESSION_MESSAGE);
		
		if(StringUtils.isEmpty(ensession)) {
			return null;
		}
		
		try {
			Base64.Decoder decoder = Base64.getDecoder();
			// Decoded with the platform default charset, whereas decryptSessionId decodes as
			// UTF-8.
			String desession = new String(decoder.decode(ensession));
			logger.debug("短信登录解密Session");
			
			String[] parts = desession.split(KEY_SESSION_SPLITOR);
			long startTimestamp = Long.parseLong(parts[1]);
			long validDuration = Long.parseLong(parts[2]);
			long duration = System.currentTimeMillis() - startTimestamp;
			// Example: start 5000, duration 600000, read at 605001 gives elapsed 600001, so -1.
			if(duration > validDuration) {
				return KEY_SESSION_TIMEOUT;
			} else {
				return parts[0];
			}
		} catch (Exception e) {
			// Missing parts or unparsable numbers are logged and give null.
			logger.error(e);
		}
		return null;
	}

}
