/*
 * Passes keys and text to ConfigParser.getInstance().parse and checks the Dubbo configs it builds.
 * The key's ending picks the parser. A key ending in .service gives a KDServiceBean, .consumer
 * gives a KDReferenceConfig, and mservice.json gives the usable entries of a definitions array. A
 * key no parser takes gives null. Properties text is read with the spaces around values trimmed
 * and comma lists split.
 */
package kd.bos.dubbo.configparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.framework.lifecycle.LocalClusterConfig;

import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.ReferenceConfig;

import kd.bos.dubbo.config.KDReferenceConfig;
import kd.bos.dubbo.config.KDServiceBean;
import kd.bos.exception.KDException;
import kd.bos.service.DispatchService;
import kd.bos.service.DispatchServiceImpl;

/**
 * The service definitions DubboBeanManager reads from the configuration centre: ".service" and
 * ".consumer" properties, ".json" definitions, chosen by the key.
 */
public class ConfigParserTest {

	private static final String DISPATCH = DispatchService.class.getName();

	@BeforeClass
	public static void setUp() throws Exception {
		// logging reads its settings from the global configuration
		LocalClusterConfig.load();
	}

	@Test
	public void serviceProperties() {
		// The spaces around 3000 and after the comma are trimmed, giving a timeout of 3000 and the
		// two app ids bos and bd.
		AbstractConfig[] configs = ConfigParser.getInstance().parse(DISPATCH + ".service", "timeout= 3000 \nappIds=bos, bd");
		KDServiceBean service = (KDServiceBean) configs[0];
		assertEquals(DISPATCH, service.getInterface());
		// the implementation defaults to the interface name + "Impl"
		assertTrue(service.getRef() instanceof DispatchServiceImpl);
		assertEquals(Integer.valueOf(3000), service.getTimeout());
		assertArrayEquals(new String[] { "bos", "bd" }, service.getAppIds());
	}

	@Test
	public void consumerUrlLookupOrder() {
		// The consumer URL is taken first from the key's own text, then from the system property
		// named after the interface, then from the general dubbo.consumer.url. The three parses
		// below remove these one level at a time.
		String key = DISPATCH + ".consumer";
		System.setProperty("dubbo.consumer.url", "dubbo://127.0.0.1:1");
		System.setProperty("dubbo.consumer.url." + DISPATCH, "dubbo://127.0.0.1:2");
		try {
			ReferenceConfig<?> ref = (ReferenceConfig<?>) ConfigParser.getInstance().parse(key, "id=d1")[0];
			assertTrue(ref instanceof KDReferenceConfig);
			assertEquals("d1", ref.getId());
			assertEquals("dubbo://127.0.0.1:2", ref.getUrl());
			ref = (ReferenceConfig<?>) ConfigParser.getInstance().parse(key, "url=dubbo://127.0.0.1:3")[0];
			assertEquals("dubbo://127.0.0.1:3", ref.getUrl());
			System.clearProperty("dubbo.consumer.url." + DISPATCH);
			ref = (ReferenceConfig<?>) ConfigParser.getInstance().parse(key, "")[0];
			assertEquals("dubbo://127.0.0.1:1", ref.getUrl());
		} finally {
			System.clearProperty("dubbo.consumer.url");
			System.clearProperty("dubbo.consumer.url." + DISPATCH);
		}
	}

	@Test
	public void badPropertiesThrow() {
		try {
			// The name before .service is loaded as a class, and a missing class surfaces as a
			// KDException caused by ClassNotFoundException.
			ConfigParser.getInstance().parse("no.such.Service.service", "");
			fail("parsed a service of a missing interface");
		} catch (KDException e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
	}

	@Test
	public void jsonDropsBadDefinitions() {
		// Only the first of the three definitions survives: the second has an unknown type and the
		// third names a missing interface. Both are dropped without failing the whole parse, which
		// the length of 1 below confirms.
		String json = "{\"definitions\":[{\"type\":\"service\",\"interface\":\"" + DISPATCH + "\",\"timeout\":\"500\"},"
				+ "{\"type\":\"bogus\"},{\"type\":\"reference\",\"interface\":\"no.such.Service\"}]}";
		AbstractConfig[] configs = ConfigParser.getInstance().parse("mservice.json", json);
		assertEquals(1, configs.length);
		assertEquals(Integer.valueOf(500), ((KDServiceBean) configs[0]).getTimeout());
		// nothing usable, or text that is not JSON: no configs
		assertNull(ConfigParser.getInstance().parse("mservice.json", "{\"definitions\":[{\"type\":\"bogus\"}]}"));
		assertNull(ConfigParser.getInstance().parse("mservice.json", "not json"));
		// a key no parser takes
		assertNull(ConfigParser.getInstance().parse("mservice.txt", "interface=" + DISPATCH));
	}
}
