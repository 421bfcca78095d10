/*
 * Callbacks that MsgWebSocket invokes on each registered listener for connect, text message and
 * close; MsgWebSocket catches and logs any exception from a callback, per listener.
 */
package kd.bos.msgjet.websocket;

import org.eclipse.jetty.websocket.api.Session;

public interface WebSockerListener {
	
	void onConnect(Session session, String token, String identify) throws Exception;
	
	void onMessage(Session session, String msg);

	void onClose(Session session, String token, String identify);
}
