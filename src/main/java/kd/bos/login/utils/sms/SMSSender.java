package kd.bos.login.utils.sms;

/**
 * Sends a text message; the sender class is configured by login.sms.sender.
 */
public interface SMSSender {

	boolean sendMessage(String phone, String msg);
}
