package kd.bos.msgjet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.framework.lifecycle.services.MsgJetSubscribeService;
import kd.bos.msgjet.impl.MsgSendImpl;

/**
 * F3: a message sent with MsgSend goes over Redis pub/sub to the receivers MsgJetSubscribeService
 * subscribed.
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

	@Test
	public void sentMessageReachesReceiver() throws Exception {
		// the subscription is made on its own thread: send until it is there
		String msg = null;
		for (int i = 0; i < 20 && msg == null; i++) {
			new MsgSendImpl().send("u-f3", "hello f3");
			msg = received.poll(500, TimeUnit.MILLISECONDS);
		}
		assertNotNull(msg);
		assertEquals("hello f3" + Constants.IDENTIFY_TYPE + "u-f3", msg);
	}
}
