package kd.bos.web;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionListener;

/**
 * The web node's listener for sessions the session manager found timed out.
 */
public class SessionTimeoutListener implements SessionListener {

	private static Log log = LogFactory.getLog(SessionTimeoutListener.class);

	@Override
	public void destroy(String sessionId) {
		log.info("session timed out: " + sessionId);
	}
}
