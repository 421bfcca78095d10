/*
 * Contract for a session store addressed by a single session id. It holds string attributes with
 * an expiry in seconds, and getSessionTimeout supplies the default lifetime from configuration.
 */
package kd.bos.session;

import java.util.Map;

import kd.bos.util.ConfigurationUtil;

public interface SessionDAO {
	static final String TIMEOUT_KEY = "session.timeout";
	/**
	 * 28800 seconds, eight hours, used when session.timeout is not configured.
	 */
	static final int DEFAULT_TIMEOUT = 60 * 60 * 8;

	static int getSessionTimeout() {
		// session.timeout= 60 * 60 * 8
		return ConfigurationUtil.getInteger(TIMEOUT_KEY, DEFAULT_TIMEOUT);
	}

	public String getSessionId();

	public void initSessionId(String identity);

	public String getAttribute(String key);

	public String[] getAttributes(String[] keys);

	public Map<String, String> getAttributesAsMap(String[] keys);

	public void setAttribute(String key, String value);

	public void setAttributes(Map<String, String> map);

	public void remove();

	public void removeByKeyPrefix(String prefix);

	public void expireAfter(int timeoutSeconds);

	/**
	 * 将session的过期时间再重置一下
	 */
	public void updateExpireTimeout();
}
