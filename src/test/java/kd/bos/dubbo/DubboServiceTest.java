/*
 * Starts a DubboService inside this JVM against the ZooKeeper tree that LocalClusterConfig
 * prepares, then calls its own exported DispatchService through ServiceLookup. setUp runs once
 * before the tests. It picks a free protocol port and turns local lookup off so calls go over the
 * network. It also creates empty DispatchService .service and .consumer entries under the app's
 * service path and registers EchoService and FormService with ServiceFactory. echo is the shared
 * call path, and both its replies and FormService.released record the serving thread's name, which
 * the tests expect to start with DubboServerHandler. tearDown deletes the service path and
 * everything under it.
 */
package kd.bos.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.config.client.util.ConfigUtils;
import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.framework.lifecycle.PreHeatService;
import kd.bos.instance.Instance;
import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.zk.ZKFactory;

/**
 * R1: DubboService exports DispatchService on the ZooKeeper registry; ServiceLookup gives a remote
 * reference (local lookup off), DispatchService.invoke runs on a Dubbo server thread with the
 * caller's RequestContext; a lost liveness node is created again; the Dubbo preheat, run by
 * PreHeatService, makes its call.
 */
public class DubboServiceTest {

	private static final String CONFIG_APP = "dubbo-test";

	/** The service DispatchServiceImpl finds through ServiceFactory. */
	public static class EchoService {
		public String echo(String text) {
			// The reply joins the caller's user id, the text and the handling thread's name, so
			// one string shows both that the RequestContext crossed the call and which thread
			// served it.
			return RequestContext.get().getUserId() + ":" + text + ":" + Thread.currentThread().getName();
		}
	}

	/** Records the root page the Dubbo preheat releases. */
	public static class FormService {
		/**
		 * Static and blocking, so a call arriving on a Dubbo server thread hands its record to the
		 * test thread waiting in poll.
		 */
		static final BlockingQueue<String> released = new LinkedBlockingQueue<>();

		public void releaseRootPage(String rootPageId, boolean keep) {
			released.add(rootPageId + ":" + keep + ":" + Thread.currentThread().getName());
		}
	}

	private static CuratorFramework client;
	private static String servicePath;

	@BeforeClass
	public static void setUp() throws Exception {
		LocalClusterConfig.load();
		// Binding port 0 makes the OS choose a free port, which is read back and then released for
		// Dubbo's protocol port.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("dubbo.protocol.port", String.valueOf(socket.getLocalPort()));
		}
		System.setProperty("dubbo.service.lookup.local", "false");
		System.setProperty("dubbo.provider.reexport.enable", "true");
		System.setProperty("dubbo.service.configAppName", CONFIG_APP);
		client = DubboBeanManager.getDubboClient();
		servicePath = ConfigUtils.getAppServicePath(Instance.getClusterName(), CONFIG_APP);
		// Both entries are created with an empty body, so the provider and consumer definitions
		// carry no properties of their own.
		for (String key : new String[] { "kd.bos.service.DispatchService.service", "kd.bos.service.DispatchService.consumer" }) {
			client.create().creatingParentsIfNeeded().forPath(servicePath + "/" + key, new byte[0]);
		}
		ServiceFactory.register("EchoService", new EchoService());
		ServiceFactory.register("FormService", new FormService());
		DubboService service = new DubboService();
		service.start();
		assertTrue(service.isStarted());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		client.delete().deletingChildrenIfNeeded().forPath(servicePath);
	}

	private static String echo(String text) {
		// The second argument is the app id given to ServiceLookup; with local lookup off this
		// yields a remote reference to the service exported in setUp.
		DispatchService dispatch = ServiceLookup.lookup(DispatchService.class, "bos");
		return (String) dispatch.invoke("kd.bos.service.ServiceFactory", "EchoService", "echo", text);
	}

	@Test
	public void remoteCallCarriesRequestContext() {
		RequestContext.create().setUserId("u-r1");
		String reply = echo("hello");
		assertTrue(reply, reply.startsWith("u-r1:hello:DubboServerHandler"));
	}

	@Test
	public void callWithoutRequestContextIsRefused() {
		// Clearing the thread's context sends the call out with none, and the server must refuse
		// it with a RuntimeException whose message contains the expected text.
		RequestContext.set(null);
		try {
			echo("nobody");
			fail("called without a request context");
		} catch (RuntimeException e) {
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("无请求上下文"));
		}
	}

	@Test
	public void lostLivenessNodeIsCreatedAgain() throws Exception {
		// The liveness parent is the ZooKeeper root derived from configUrl, followed by kdubbo,
		// the cluster name and livingNodes.
		String livingNodes = ZKFactory.getZkRootPath(System.getProperty("configUrl")) + "kdubbo/" + Instance.getClusterName()
				+ "/livingNodes";
		String node = livingNodes + "/" + ownNode(client.getChildren().forPath(livingNodes));
		// Deleting this process's own node triggers the recreation path; the loop then polls every
		// 500 ms for up to 30 seconds until a node appears again, checking that the parent exists
		// because it may be gone in between.
		client.delete().forPath(node);
		long end = System.currentTimeMillis() + 30_000;
		while (client.checkExists().forPath(livingNodes) == null || ownNode(client.getChildren().forPath(livingNodes)) == null) {
			assertTrue("liveness node not created again", System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
		// A call after the node returns shows the service still answers with the new caller's
		// context.
		RequestContext.create().setUserId("u-again");
		assertTrue(echo("again").startsWith("u-again:again:DubboServerHandler"));
	}

	@Test
	public void preheatCallsThroughDubbo() throws Exception {
		new PreHeatService().start();
		// poll blocks for up to 30 seconds waiting for the preheat call to arrive; a null result
		// means it never came.
		String released = FormService.released.poll(30, TimeUnit.SECONDS);
		assertNotNull("no preheat call", released);
		assertTrue(released, released.startsWith("root202f84d7573b46d28cc33ace5c82c259:false:DubboServerHandler"));
	}

	/**
	 * Returns the one child whose name starts with this JVM's appName plus an underscore, or null
	 * if none does; a second match fails the test, so each process may own at most one liveness
	 * node.
	 */
	private static String ownNode(List<String> children) {
		String found = null;
		for (String child : children) {
			if (child.startsWith(System.getProperty("appName") + "_")) {
				assertEquals("one liveness node of this process", null, found);
				found = child;
			}
		}
		return found;
	}
}
