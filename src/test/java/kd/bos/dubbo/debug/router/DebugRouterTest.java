/*
 * Calls DebugRouter.route directly, using three in-memory provider invokers that differ only by
 * port and invocations built by call. The DebugInfo in the thread's RequestContext decides the
 * result. Without one, the same list comes back. With one, a single provider is chosen and its
 * route key is stored in DebugAttachConf under the test's debugId. Each test uses its own random
 * debugId, and tearDown detaches it and clears the context so no pin or context carries into the
 * next test.
 */
package kd.bos.dubbo.debug.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcInvocation;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.dubbo.debug.DebugUtil;
import kd.bos.dubbo.debug.conf.DebugAttachConf;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.service.DispatchService;

/**
 * Debug routing: the calls of one debug session go to one provider, pinned in the cluster's cache
 * (Redis) under a distributed lock; a pin to a provider that is gone is replaced, except on a
 * command thread.
 */
public class DebugRouterTest {

	private static final URL CONSUMER = URL.valueOf("consumer://127.0.0.1/" + DispatchService.class.getName());

	/**
	 * JUnit makes a new instance for each test, so every test gets a fresh id and pins in the
	 * shared cache never collide across tests or runs.
	 */
	private final String debugId = "router-test-" + UUID.randomUUID();
	private final List<Invoker<DispatchService>> providers = Arrays.asList(provider(1), provider(2), provider(3));

	@BeforeClass
	public static void setUp() throws Exception {
		// redis.serversForCache of conf/cluster.properties
		LocalClusterConfig.load();
	}

	@After
	public void tearDown() {
		DebugAttachConf.get().detachByDebugId(debugId);
		RequestContext.set(null);
	}

	@Test
	public void notDebuggingKeepsAllProviders() {
		RequestContext.create();
		// assertSame shows the router hands back the given list object itself when no debug
		// session is set.
		assertSame(providers, new DebugRouter(CONSUMER).route(providers, CONSUMER, call("FormService", "x")));
	}

	@Test
	public void debugSessionIsPinned() {
		// The false here, unlike the true in commandThreadLosingItsProviderFails, is what lets a
		// lost pin be replaced further down.
		RequestContext.create().setDebugInfo(new DebugInfo(debugId, false));
		List<Invoker<DispatchService>> first = new DebugRouter(CONSUMER).route(providers, CONSUMER, call("FormService", "x"));
		assertEquals(1, first.size());
		// another router (another consumer or node) finds the same pin
		for (int i = 0; i < 3; i++) {
			// Each new router did not make the first choice, so returning the same invoker every
			// time shows the pin is read back from the shared store.
			assertSame(first.get(0), new DebugRouter(CONSUMER).route(providers, CONSUMER, call("FormService", "x")).get(0));
		}
		assertEquals(DebugUtil.getRouteKey(first.get(0).getUrl()), DebugAttachConf.get().getRouteKey(debugId));

		// the pinned provider is gone: another one is pinned
		List<Invoker<DispatchService>> rest = new ArrayList<>(providers);
		rest.remove(first.get(0));
		Invoker<DispatchService> next = new DebugRouter(CONSUMER).route(rest, CONSUMER, call("FormService", "x")).get(0);
		assertTrue(rest.contains(next));
		assertEquals(DebugUtil.getRouteKey(next.getUrl()), DebugAttachConf.get().getRouteKey(debugId));
	}

	@Test
	public void commandThreadLosingItsProviderFails() {
		RequestContext.create().setDebugInfo(new DebugInfo(debugId, true));
		// The start command on a command thread pins the provider that the following commands must
		// reach.
		Invoker<DispatchService> pinned = new DebugRouter(CONSUMER).route(providers, CONSUMER, call("DebugService", "start")).get(0);
		List<Invoker<DispatchService>> rest = new ArrayList<>(providers);
		rest.remove(pinned);
		try {
			// A step on a command thread whose pinned provider is missing must throw
			// IllegalStateException with that exact message instead of moving.
			new DebugRouter(CONSUMER).route(rest, CONSUMER, call("DebugService", "step"));
			fail("a debug command went to another provider");
		} catch (IllegalStateException e) {
			assertEquals("调试服务节点已断连。", e.getMessage());
		}
		// keepAlive (and start) may move to another provider
		assertTrue(rest.contains(new DebugRouter(CONSUMER).route(rest, CONSUMER, call("DebugService", "keepAlive")).get(0)));
	}

	/**
	 * Builds an invoke call matching DispatchService.invoke: ServiceFactory's class name, the
	 * service and method names, and no arguments. The router's behaviour depends on the service
	 * and method chosen here.
	 */
	private static Invocation call(String service, String method) {
		return new RpcInvocation("invoke", new Class<?>[] { String.class, String.class, String.class, Object[].class },
				new Object[] { "kd.bos.service.ServiceFactory", service, method, new Object[0] });
	}

	/**
	 * Each provider's URL differs only by port, which gives it its own route key; invoke throws
	 * because routing never calls a provider.
	 */
	private static Invoker<DispatchService> provider(int port) {
		URL url = URL.valueOf("dubbo://127.0.0.1:" + port + "/" + DispatchService.class.getName());
		return new Invoker<DispatchService>() {
			public URL getUrl() {
				return url;
			}

			public boolean isAvailable() {
				return true;
			}

			public void destroy() {
			}

			public Class<DispatchService> getInterface() {
				return DispatchService.class;
			}

			public Result invoke(Invocation invocation) {
				throw new UnsupportedOperationException();
			}
		};
	}
}
