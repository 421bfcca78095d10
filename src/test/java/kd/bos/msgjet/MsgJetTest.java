/*
 * Tests MsgJet delivery over Redis pub/sub on two paths. setUp registers Receiver with
 * MsgReceiveListener and starts MsgJetSubscribeService, whose subscription is made on its own
 * thread, so both tests resend until the first message arrives. One test runs an embedded web
 * server and checks /msgwatch websocket routing by token and identifytype. The other checks the
 * text that Receiver gets.
 */
package kd.bos.msgjet;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.framework.lifecycle.services.MsgJetSubscribeService;
import kd.bos.msgjet.impl.MsgSendImpl;
import kd.bos.service.web.WebServer;
import kd.bos.session.SessionManager;

/**
 * F3: a message sent with MsgSend goes over Redis pub/sub to the receivers MsgJetSubscribeService
 * subscribed, and MsgReceiveImpl pushes it to the web node's websocket clients (/msgwatch) of its identifytype.
 */
public class MsgJetTest {

	/**
	 * Filled by Receiver and shared by both tests, so it also holds what the websocket test sends.
	 */
	static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	public static class Receiver implements MsgReceive {
		@Override
		public void onMessage(String msg) {
			received.add(msg);
		}
	}

	private static MsgJetSubscribeService service = new MsgJetSubscribeService();

	@BeforeClass
	public static void setUp() throws Exception {
		LocalClusterConfig.load();
		MsgReceiveListener.register(new Receiver());
		service.start();
	}

	@AfterClass
	public static void tearDown() {
		// Unregisters Receiver by its class name and stops the subscription.
		MsgReceiveListener.unregister(Receiver.class.getName());
		service.stop();
	}

	@WebSocket
	public static class Client {
		/**
		 * Every text frame this socket receives, plus "closed" once the socket is closed.
		 */
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

		@OnWebSocketMessage
		public void onMessage(String msg) {
			messages.add(msg);
		}

		@OnWebSocketClose
		public void onClose(int statusCode, String reason) {
			messages.add("closed");
		}
	}

	@Test
	public void webNodePushesSentMessagesToTheClientsOfTheirKey() throws Exception {
		// A session whose token clients one and two present.
		String token = SessionManager.newSession("t-f3", "a-f3", "u-f3", 60);
		// Port 0 lets the server pick a free port, read back through getPort.
		Server server = WebServer.start(0, "/ierp");
		WebSocketClient client = new WebSocketClient();
		try {
			client.start();
			String msgwatch = "ws://127.0.0.1:" + WebServer.getPort(server) + "/msgwatch/?token=";
			Client one = new Client();
			Client two = new Client();
			Client stranger = new Client();
			client.connect(one, new URI(msgwatch + token + "&identifytype=id-f3-1")).get(10, TimeUnit.SECONDS);
			client.connect(two, new URI(msgwatch + token + "&identifytype=id-f3-2")).get(10, TimeUnit.SECONDS);
			// A token with no session: the server closes this socket, so its first message is the
			// "closed" marker.
			client.connect(stranger, new URI(msgwatch + "no-such-session&identifytype=id-f3-1")).get(10, TimeUnit.SECONDS);
			assertEquals("closed", stranger.messages.poll(10, TimeUnit.SECONDS));
			String msg = null;
			// Sends up to 20 times, waiting 500 ms each, until client one gets the message, since
			// the subscription may not be in place yet.
			for (int i = 0; i < 20 && msg == null; i++) {
				new MsgSendImpl().send("id-f3-1", "pushed to one");
				msg = one.messages.poll(500, TimeUnit.MILLISECONDS);
			}
			assertEquals("pushed to one", msg);
			// A null key goes to every connected client.
			new MsgSendImpl().send(null, "pushed to all");
			// Client one may hold extra "pushed to one" copies from the resends, so they are
			// skipped until a different message arrives.
			while ("pushed to one".equals(msg)) {
				msg = one.messages.poll(10, TimeUnit.SECONDS);
			}
			assertEquals("pushed to all", msg);
			// Client two never received the id-f3-1 messages, so its first message must be the one
			// sent to all.
			assertEquals("pushed to all", two.messages.poll(10, TimeUnit.SECONDS));
		} finally {
			client.stop();
			server.stop();
			// The session is removed from SessionManager, and its id from RedisSessionableCache.
			SessionManager.removeSession(token);
			new RedisSessionableCache().removeSessionId(token);
		}
	}

	@Test
	public void sentMessageReachesReceiver() throws Exception {
		// the subscription is made on its own thread: send until it is there (the receiver also
		// gets what the other test sends)
		String expected = "hello f3" + Constants.IDENTIFY_TYPE + "u-f3";
		String msg = null;
		for (int i = 0; i < 20 && !expected.equals(msg); i++) {
			new MsgSendImpl().send("u-f3", "hello f3");
			msg = received.poll(500, TimeUnit.MILLISECONDS);
			// Drains, without waiting, any queued messages that are not the expected one, such as
			// those the other test sends.
			while (msg != null && !expected.equals(msg)) {
				msg = received.poll();
			}
		}
		// Receiver gets the message text followed by Constants.IDENTIFY_TYPE and the key, so
		// "hello f3" sent to "u-f3" arrives as "hello f3" + IDENTIFY_TYPE + "u-f3".
		assertEquals(expected, msg);
	}
}
