/*
 * Tests broadcast delivery between nodes of one cluster over RabbitMQ, with this class doubling as
 * the child node's main. The parent launches a second JVM with the same class path, mq.server and
 * cluster name, but with its own instance id. It waits for the child's READY line, broadcasts a
 * call to onBroadcast and collects the child's output until the child exits. Two further tests
 * call MessageRecive directly with serialized items to check the own-node skip and the class
 * filter.
 */
package kd.bos.mq.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rabbitmq.client.Channel;

import kd.bos.encrypt.Encrypters;
import kd.bos.instance.Instance;
import kd.bos.mq.rabbit.ChannelFactory;

/**
 * R3 on the RabbitMQ of this machine: a second node (a child JVM of the same cluster) registers its broadcast
 * consumer; BroadcastService.boradcastMessage here makes that node call the named static method.
 */
public class BroadcastServiceTest {

	/**
	 * Every onBroadcast call in this JVM; guarded by its own monitor because consumer threads
	 * append while tests read and clear it.
	 */
	private static final List<String> calls = new ArrayList<>();

	/**
	 * Released by the first onBroadcast call; only main waits on it.
	 */
	private static final CountDownLatch called = new CountDownLatch(1);

	/** The static method a broadcast names. */
	public static void onBroadcast(String from, Integer n) {
		synchronized (calls) {
			calls.add(from + ":" + n);
		}
		// The child's stdout is merged with stderr and read by the parent, which looks for this
		// exact "CALLED from:n" line.
		System.out.println("CALLED " + from + ":" + n);
		called.countDown();
	}

	@BeforeClass
	public static void settings() {
		// The property value has one line per key (host, port, user, password, vhost); the
		// password goes through Encrypters.encode, and kdtest.mq.host can move the host.
		System.setProperty("mq.server", "host=" + System.getProperty("kdtest.mq.host", "127.0.0.1")
				+ "\nport=5672\nuser=guest\npassword=" + Encrypters.encode("guest") + "\nvhost=/");
		// A random cluster name unless one is given, which keeps this run's fanout exchange
		// exchange_fanout_<cluster> apart from others; deleteExchange removes it afterwards.
		if (System.getProperty("clusterName") == null) {
			System.setProperty("clusterName", "kdtest-" + UUID.randomUUID());
		}
	}

	@AfterClass
	public static void deleteExchange() throws Exception {
		Channel channel = ChannelFactory.getChannel("broadcast");
		channel.exchangeDelete("exchange_fanout_" + Instance.getClusterName());
		channel.close();
	}

	/** The other node: registers its broadcast consumer, says READY, and exits 0 once its method was called. */
	public static void main(String[] args) throws Exception {
		// Initialising BroadcastService is the only step before READY, so the parent broadcasts
		// only after this class initialisation has run; the exit code is 0 only if onBroadcast ran
		// within 30 s.
		Class.forName(BroadcastService.class.getName());
		System.out.println("READY");
		System.exit(called.await(30, TimeUnit.SECONDS) ? 0 : 1);
	}

	@Test
	public void broadcastCallsStaticMethodOnOtherNode() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child gets the parent's mq.server and cluster name, so it joins the same exchange,
		// and a new instance id, so it is not the sending node.
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"-Dmq.server=" + System.getProperty("mq.server"), "-DclusterName=" + Instance.getClusterName(),
				"-DinstanceId=kdtest-node2-" + UUID.randomUUID(), BroadcastServiceTest.class.getName());
		pb.redirectErrorStream(true);
		Process node2 = pb.start();
		List<String> out = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(node2.getInputStream()))) {
			String line;
			// Lines before READY are kept for the failure message; if the child exits first, line
			// is null and the next assertion fails with them.
			while ((line = reader.readLine()) != null && !line.equals("READY")) {
				out.add(line);
			}
			assertEquals("node2 did not start: " + out, "READY", line);

			BroadcastService.boradcastMessage(BroadcastServiceTest.class.getName(), "onBroadcast",
					new Object[] { Instance.getInstanceId(), 7 });

			// Reading to the end of the stream waits for the child to exit, since the stream
			// closes only then.
			while ((line = reader.readLine()) != null) {
				out.add(line);
			}
		} finally {
			// Waits at most 40 s, then destroys the child whether or not it ended.
			node2.waitFor(40, TimeUnit.SECONDS);
			node2.destroy();
		}
		assertEquals("node2 output: " + out, 0, node2.exitValue());
		assertTrue(out.toString(), out.contains("CALLED " + Instance.getInstanceId() + ":7"));
		synchronized (calls) {
			// The broadcast must run only on the other node, so this JVM's list stays empty.
			assertTrue("the sending node ran its own broadcast: " + calls, calls.isEmpty());
		}
	}

	@Test
	public void messageReciveSkipsItsOwnNode() throws Exception {
		// An item carrying this node's instance id is dropped; the one from "kdtest-other-node"
		// runs onBroadcast, giving "[other:2]".
		MessageRecive.instance().onMessage(toBytes(new BroadcastItem(Instance.getInstanceId(),
				BroadcastServiceTest.class.getName(), "onBroadcast", new Object[] { "self", 1 })));
		synchronized (calls) {
			assertTrue(calls.isEmpty());
		}
		MessageRecive.instance().onMessage(toBytes(new BroadcastItem("kdtest-other-node",
				BroadcastServiceTest.class.getName(), "onBroadcast", new Object[] { "other", 2 })));
		synchronized (calls) {
			assertEquals("[other:2]", calls.toString());
			// Cleared so the other test's check for an empty list holds whatever order JUnit
			// picks.
			calls.clear();
		}
	}

	@Test
	public void messageReciveReadsOnlyBroadcastItemClasses() throws Exception {
		try {
			// A serialized java.util.Date is not a BroadcastItem; onMessage must refuse to read it
			// and wrap the InvalidClassException in a RuntimeException.
			MessageRecive.instance().onMessage(toBytes(new java.util.Date()));
			fail();
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e), e.getCause() instanceof InvalidClassException);
		}
	}

	private static byte[] toBytes(Object item) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Closing the stream flushes its buffered block data into baos before toByteArray is read.
		try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(item);
		}
		return baos.toByteArray();
	}

}
