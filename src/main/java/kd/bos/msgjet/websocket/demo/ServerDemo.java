/*
 * Standalone demo that runs the WebSocket handler on port 7778 under context path /test. A
 * background thread broadcasts a numbered text to all sessions every 10 seconds.
 */
package kd.bos.msgjet.websocket.demo;

import kd.bos.msgjet.websocket.MsgWebSocket;
import kd.bos.msgjet.websocket.MsgWebSocketHandler;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;

public class ServerDemo {

	public static void main(String[] args) {
		// Splits a sample string at the identifytype: marker. The marker starts at index 5, so key
		// is mykey and message is hello, printed as mykey:hello.
		String ss = "helloidentifytype:mykey";
		int index = ss.indexOf("identifytype:");
		String key = ss.substring(index+"identifytype:".length());
		String message = ss.substring(0, index);
		System.out.println(key+":"+message);
		Server server = new Server(7778);
		MsgWebSocketHandler test = new MsgWebSocketHandler();
		ContextHandler context = new ContextHandler();
		context.setContextPath("/test");
		context.setHandler(test);
		server.setHandler(context);
		try {
			server.start();
			new Thread(()-> {
				int i = 0;
				while(true) {
					MsgWebSocket.sendMessage(null, "i love u "+(i++));
					try {
						Thread.sleep(10000);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}).start();
			// join blocks main until the server stops; the sender thread is not a daemon and its
			// loop has no exit.
			server.join();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
