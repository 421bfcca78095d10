/*
 * Sample SessionListener whose destroy only prints the id of the ended session.
 */
package kd.bos.framework.lifecycle.services.sessionmanager;

import kd.bos.session.SessionListener;

public class SessionListenerDemo implements SessionListener {

	@Override
	public void destroy(String sessionId) {
		System.out.println("do something when destory this session :"+sessionId);
	}

}
