/*
 * Jetty calls the annotated methods when the connection opens, when a text frame arrives, and when
 * the connection closes. The latch opens on close, so a caller can block in awaitClose until then
 * or until the wait runs out.
 */
package kd.bos.msgjet.websocket.demo.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * Demo client socket: prints what the server pushes until the connection closes.
 */
@WebSocket
public class SimpleEchoSocket {

	/**
	 * A count of one: the first close releases every waiter, and later closes change nothing.
	 */
	private final CountDownLatch closeLatch = new CountDownLatch(1);

	/**
	 * True if the close arrived within the wait, false on timeout.
	 */
	public boolean awaitClose(int duration, TimeUnit unit) throws InterruptedException {
		return this.closeLatch.await(duration, unit);
	}

	@OnWebSocketConnect
	public void onConnect(Session session) {
		System.out.printf("Got connect: %s%n", session);
	}

	@OnWebSocketMessage
	public void onMessage(String msg) {
		System.out.printf("Got msg: %s%n", msg);
	}

	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		System.out.printf("Connection closed: %d - %s%n", statusCode, reason);
		this.closeLatch.countDown();
	}
}
