/*
 * A websocket listener whose only effect is an info log line on connect and on close. The Session
 * argument is not used in either.
 */
package kd.bos.web;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.WebSockerListener;

import org.eclipse.jetty.websocket.api.Session;

/**
 * Records in the log which token connects and disconnects with which identifytype.
 */
public class WebSocketIdRecorder implements WebSockerListener {

	private static Log log = LogFactory.getLog(WebSocketIdRecorder.class);

	@Override
	public void onConnect(Session session, String token, String identify) throws Exception {
		log.info("websocket connected, identifytype: " + identify + ", token: " + token);
	}

	/**
	 * Left empty, so incoming messages leave no trace in the log.
	 */
	@Override
	public void onMessage(Session session, String msg) {
	}

	@Override
	public void onClose(Session session, String token, String identify) {
		log.info("websocket closed, identifytype: " + identify + ", token: " + token);
	}
}
