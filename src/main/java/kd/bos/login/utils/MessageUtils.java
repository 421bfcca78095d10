/*
 * Sends login SMS messages and reads their settings from system properties named in Constants,
 * each with a built-in fallback. getSMSCodelength and getSMSTimeOut supply the code length and
 * timeout, getSMSContent fills the message template, and sendMessage delivers the text through a
 * configurable SMSSender.
 */
package kd.bos.login.utils;

import kd.bos.util.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.sms.SMSSender;
import kd.bos.login.utils.sms.impl.KDSMSSender;
import kd.bos.util.ExceptionUtils;

public class MessageUtils {
	
	private static Log logger = LogFactory.getLog(MessageUtils.class);
	
	
	public static boolean sendMessage(String phone,String message) {
		// A KDSMSSender is always built first but is used only when the SMS_SENDER property is
		// unset. A set property must name a class with an accessible no-arg constructor, otherwise
		// loading fails and surfaces as a KDException. A class that loads but is not an SMSSender
		// throws a ClassCastException, which is not caught here.
		SMSSender sender = new KDSMSSender();
		String senderString = System.getProperty(Constants.SMS_SENDER);
		if(senderString != null) {
			try {
				sender = (SMSSender) Class.forName(senderString).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				logger.error(e);
				throw new KDException(LoginErrorCode.loginBizException, new Object[] {
						"系统错误，第三方校验器配置不正确，请联系系统管理员！\n" + ExceptionUtils.getExceptionStackTraceMessage(e) });
			}
		}
		
		return sender.sendMessage(phone, message); 
	}
	
	public static int getSMSTimeOut() {
		int timeout = 60;
		String configTimeout = System.getProperty(Constants.SMS_CODE_TIMOUT_KEY);
		// A numeric property value replaces the default, so "120" gives 120 while "abc" keeps 60.
		if(configTimeout != null && kd.bos.util.StringUtils.isNumericString(configTimeout)){
			timeout = Integer.valueOf(configTimeout);
		}
		return timeout;
		
	}
	
	
	public static int getSMSCodelength() {
		int codeLength = Constants.SMS_CODE_LENGTH;
		String configLength = System.getProperty(Constants.SMS_CODE_LENGTH_KEY);
		if(configLength != null && kd.bos.util.StringUtils.isNumericString(configLength)){
			codeLength = Integer.valueOf(configLength);
		}
		return codeLength;
		
	}
	
	/**
	 * Template "Code <<smsCode>>" with code "4821" becomes "Code 4821". An unset or empty template
	 * falls back to the built-in Chinese message, and so does a result that ends up empty.
	 */
	public static String getSMSContent(String code) {
		String returnValue = null;
		String content = System.getProperty(Constants.SMS_CODE_CONTENT_KEY);
		if (org.apache.commons.lang.StringUtils.isNotEmpty(content)) {
			returnValue = content.replace(Constants.SMS_CODE_KEY, code);
		}

		if (org.apache.commons.lang.StringUtils.isEmpty(returnValue)) {
			returnValue = "验证码：" + code + "，来自星海云手机短信登录。";
		}
		return returnValue;
	}
}
