package kd.bos.session;

import kd.bos.context.RequestContext;
import kd.bos.session.impl.DistributeCacheSessionDAO;

/**
 * Sessions live in the distributed session cache (Redis).
 */
public class SessionDAOFactory {

	/**
	 * The session of the current request context, or null when the thread has none.
	 */
	public static SessionDAO get() {
		RequestContext rc = RequestContext.get();
		if (rc == null || rc.getGlobalSessionId() == null) {
			return null;
		}
		return getSessionDAO(rc.getGlobalSessionId());
	}

	public static SessionDAO getSessionDAO(String sessionId) {
		return new DistributeCacheSessionDAO(sessionId);
	}
}
