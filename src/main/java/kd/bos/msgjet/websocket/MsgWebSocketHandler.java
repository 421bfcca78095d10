/*
 * Jetty handler that sets the WebSocket policy for this endpoint and installs MsgAdvancedCreator
 * to supply the socket for each upgrade.
 */
package kd.bos.msgjet.websocket;

import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class MsgWebSocketHandler extends WebSocketHandler
{
	@Override
	public void configure(WebSocketServletFactory webSocketServletFactory) {
		// Times are in milliseconds: 6000000 ms of idle is 100 minutes, and async writes time out
		// after 10000 ms, which is 10 seconds.
		webSocketServletFactory.getPolicy().setIdleTimeout(6000000);
		webSocketServletFactory.getPolicy().setAsyncWriteTimeout(10000);
		webSocketServletFactory.setCreator(new MsgAdvancedCreator());

	}
}
