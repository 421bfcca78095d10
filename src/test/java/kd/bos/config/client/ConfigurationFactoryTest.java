/*
 * Builds a ZooKeeper tree for cluster c1, with a common node and an app1 node, and points the
 * global configuration at it. The tests then check how ConfigurationFactory merges and refreshes
 * values. One covers precedence, {{var}} substitution and bundle expansion. Another shows that
 * changed, deleted and added nodes and changed variables reach both the configuration and the
 * system properties. A third shows that RuntimeGlobalProperties sees a put. waitFor polls because
 * such changes arrive asynchronously.
 */
package kd.bos.config.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.config.client.impl.RuntimeGlobalPropertiesImpl;
import kd.bos.config.client.util.StringUtils;
import kd.bos.util.ConfigurationUtil;

public class ConfigurationFactoryTest {

	private static ZkTestConfig zk;

	@BeforeClass
	public static void setUp() throws Exception {
		// A fixed root; the ZkTestConfig constructor first deletes any tree left under it.
		zk = new ZkTestConfig("/kd-test-012-client", "c1");
		zk.put("config/common/prop/test.012.common", "c");
		zk.put("config/common/prop/test.012.layer", "common");
		zk.put("config/common/prop/test.012.sys", "zk");
		zk.put("config/common/prop/test.012.file", "zk");
		// The url writes {{Host}} while the variable node is host, and it is expected to resolve
		// to h1, so variable lookup ignores case; the same holds for changePort against
		// changeport.
		zk.put("config/common/prop/test.012.url", "http://{{Host}}:{{port}}/x");
		// A property whose name ends in .properties holds properties text; its entries become
		// properties of their own, and the holder is not copied into the system properties.
		zk.put("config/common/prop/test.012.bundle.properties", "test.012.inbundle=b\n");
		zk.put("config/common/prop/test.012.change.layer", "common");
		zk.put("config/app1/prop/test.012.layer", "app");
		zk.put("config/app1/prop/test.012.change.layer", "app");
		zk.put("config/common/var/host", "h1");
		zk.put("config/common/var/port", "80");
		zk.put("config/common/var/changeport", "90");
		zk.put("config/common/prop/test.012.change.url", "http://{{host}}:{{changePort}}/x");
		zk.useAsGlobal("app1");
		// Set after the tree is written but before the first getGlobalConfiguration, so this
		// system value outranks the one in ZooKeeper.
		System.setProperty("test.012.sys", "sys");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		zk.close();
	}

	@Test
	public void castGivesTheNumberTypeAskedFor() {
		Integer i = StringUtils.cast(Integer.class, "8");
		// cast also accepts a primitive class; long.class gives a Long that unboxes to 9.
		long l = StringUtils.<Long>cast(long.class, "9");
		assertEquals(Integer.valueOf(8), i);
		assertEquals(9L, l);
		assertEquals(Double.valueOf(1.5), StringUtils.cast(Double.class, "1.5"));
	}

	@Test
	public void mergesSourcesInOrderWithVariables() {
		Configuration global = ConfigurationFactory.getGlobalConfiguration();
		assertEquals("c", global.getProperty("test.012.common"));
		// system properties, then /app.properties, then the app node, then the common node
		assertEquals("sys", global.getProperty("test.012.sys"));
		// The value "file" comes from /app.properties on the class path, not from ZooKeeper.
		assertEquals("file", global.getProperty("test.012.file"));
		assertEquals("app", global.getProperty("test.012.layer"));
		assertEquals("b", global.getProperty("test.012.inbundle"));
		assertEquals("http://h1:80/x", global.getProperty("test.012.url"));
		// the merged values are in the system properties
		assertEquals("app", System.getProperty("test.012.layer"));
		assertEquals("http://h1:80/x", System.getProperty("test.012.url"));
		assertNull(System.getProperty("test.012.bundle.properties"));
	}

	@Test
	public void changedNodesReachTheProperties() throws Exception {
		Configuration global = ConfigurationFactory.getGlobalConfiguration();
		AtomicReference<Object> heard = new AtomicReference<>();
		// The observer is registered before the node changes, so it hears the new value.
		ConfigurationUtil.observeChange("test.012.change.layer", (key, value) -> heard.set(value));

		zk.put("config/app1/prop/test.012.change.layer", "app2");
		waitFor(() -> "app2".equals(System.getProperty("test.012.change.layer")));
		assertEquals("app2", global.getProperty("test.012.change.layer"));
		waitFor(() -> "app2".equals(heard.get()));

		// without the app's value the common one shows
		zk.delete("config/app1/prop/test.012.change.layer");
		waitFor(() -> "common".equals(System.getProperty("test.012.change.layer")));

		zk.put("config/common/prop/test.012.change.added", "new");
		waitFor(() -> "new".equals(global.getProperty("test.012.change.added")));

		zk.put("config/common/var/changeport", "91");
		waitFor(() -> "http://h1:91/x".equals(System.getProperty("test.012.change.url")));
	}

	@Test
	public void runtimeGlobalPropertiesReadWhatIsPut() throws Exception {
		ConfigurationFactory.getGlobalConfiguration();
		assertNull(RuntimeGlobalProperties.get("test.012.runtime"));
		new RuntimeGlobalPropertiesImpl()._put("test.012.runtime", "r1");
		waitFor(() -> "r1".equals(RuntimeGlobalProperties.get("test.012.runtime")));
	}

	private static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
		// Polls every 50 ms for up to 10 s and throws AssertionError, so a timeout reports as a
		// test failure.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.get()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in 10 s");
			}
			Thread.sleep(50);
		}
	}

}
