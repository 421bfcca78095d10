package kd.bos.msgjet;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.framework.lifecycle.services.MsgJetSubscribeService;
import kd.bos.msgjet.impl.MsgSendImpl;
import kd.bos.msgjet.websocket.MsgWebSocketHandler;
import kd.bos.session.SessionManager;

/**
 * F3: a message sent with MsgSend goes over Redis pub/sub to the receivers MsgJetSubscribeService
 * subscribed, and MsgReceiveImpl pushes it to the websocket clients of its identifytype.
 */
public class MsgJetTest {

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
		MsgReceiveListener.unregister(Receiver.class.getName());
		service.stop();
	}

	@WebSocket
	public static class Client {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

		@OnWebSocketMessage
		public void onMessage(String msg) {
			messages.add(msg);
		}
	}

	@Test
	public void sentMessageIsPushedToWebsocketClient() throws Exception {
		String token = SessionManager.newSession("t-f3", "a-f3", "u-f3", 60);
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ContextHandler context = new ContextHandler("/msgwatch");
		context.setHandler(new MsgWebSocketHandler());
		server.setHandler(context);
		WebSocketClient client = new WebSocketClient();
		try {
			server.start();
			client.start();
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			Client socket = new Client();
			Session session = client.connect(socket,
					new URI("ws://127.0.0.1:" + port + "/msgwatch/?identifytype=id-f3&token=" + token)).get(10, TimeUnit.SECONDS);
			assertEquals(true, session.isOpen());
			String msg = null;
			for (int i = 0; i < 20 && msg == null; i++) {
				new MsgSendImpl().send("id-f3", "pushed f3");
				msg = socket.messages.poll(500, TimeUnit.MILLISECONDS);
			}
			assertEquals("pushed f3", msg);
		} finally {
			client.stop();
			server.stop();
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
			while (msg != null && !expected.equals(msg)) {
				msg = received.poll();
			}
		}
		assertEquals(expected, msg);
	}
}
