package kd.bos.login.utils.sms.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.sms.SMSSender;

/**
 * Stand-in for the SMS gateway (set login.sms.sender to this class): a message is not sent but kept
 * as the last message to its phone and written to the node's log.
 */
public class StandInSMSSender implements SMSSender {

	private static final Log logger = LogFactory.getLog(StandInSMSSender.class);

	private static final Map<String, String> lastMessages = new ConcurrentHashMap<>();

	@Override
	public boolean sendMessage(String phone, String msg) {
		lastMessages.put(phone, msg);
		logger.info(String.format("SMS to %s: %s", phone, msg));
		return true;
	}

	public static String getLastMessage(String phone) {
		return lastMessages.get(phone);
	}
}
