package kd.bos.login.utils.sms.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.login.utils.sms.SMSSender;
import kd.bos.util.HttpClientUtils;

/**
 * The default sender: posts phone and msg to the SMS gateway at login.sms.url.
 */
public class KDSMSSender implements SMSSender {

	@Override
	public boolean sendMessage(String phone, String msg) {
		Map<String, Object> body = new HashMap<>();
		body.put("phone", phone);
		body.put("msg", msg);
		try {
			HttpClientUtils.post(System.getProperty("login.sms.url"), null, body);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
