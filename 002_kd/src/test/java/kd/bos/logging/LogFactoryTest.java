package kd.bos.logging;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.config.client.ZkTestConfig;

public class LogFactoryTest {

	private static ZkTestConfig zk;
	private static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("kd-test-002-logging").toFile();
		zk = new ZkTestConfig("/kd-test-002-logging", "c1");
		zk.put("config/common/prop/log.config", logConfig("first.log"));
		zk.put("config/app1/prop/test.002.app", "a");
		zk.useAsGlobal("app1");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		zk.close();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	private static String logConfig(String file) {
		return "<configuration><appender name=\"FILE\" class=\"ch.qos.logback.core.FileAppender\">"
				+ "<file>" + new File(dir, file).getPath() + "</file>"
				+ "<encoder><pattern>%level %M:%L %msg%n</pattern></encoder></appender>"
				+ "<root level=\"INFO\"><appender-ref ref=\"FILE\"/></root></configuration>";
	}

	private static String read(String file) throws Exception {
		File f = new File(dir, file);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void logsThroughLogConfigAndReloadsOnChange() throws Exception {
		Log log = LogFactory.getLog(LogFactoryTest.class);
		log.info("hello");
		log.debug("below the level");
		// the caller is the test, not the Log wrapper
		assertTrue(read("first.log"), read("first.log").startsWith("INFO logsThroughLogConfigAndReloadsOnChange:"));
		assertTrue(read("first.log").contains(" hello"));
		assertTrue(!read("first.log").contains("below the level"));

		zk.put("config/common/prop/log.config", logConfig("second.log"));
		long end = System.currentTimeMillis() + 10000;
		while (!read("second.log").contains("after change")) {
			assertTrue("log.config change not applied in 10 s", System.currentTimeMillis() < end);
			log.info("after change");
			Thread.sleep(50);
		}
	}

}
