/*
 * Checks that a request's audit items are measured against thresholds, written to the AuditLogger,
 * and turned into OverCostException where the configuration asks for it. setUp sends that logger
 * to a temp file through a ZooKeeper log config and switches auditing on with system properties.
 * Each test records the log length first, so logged() returns only that test's lines, and
 * endRequest resets the audit and clears the request context. configure sets a property and also
 * fires a change event for it, so a value changed during the run is picked up.
 */
package kd.bos.audit;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.config.client.ZkTestConfig;
import kd.bos.context.RequestContext;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * Cost items of the request's audit, checked against their thresholds and written to the audit
 * logger (the "AuditLogger" log, which log.config sends to a file here).
 */
public class AuditTest {
	private static ZkTestConfig zk;
	private static File log;
	/**
	 * Length of the log file when the test started; logged() reads from this offset.
	 */
	private int logged;

	@BeforeClass
	public static void setUp() throws Exception {
		log = File.createTempFile("kd-test-007-audit", ".log");
		zk = new ZkTestConfig("/kd-test-007-audit", "c1");
		zk.put("config/common/prop/log.config", "<configuration><appender name=\"FILE\" class=\"ch.qos.logback.core.FileAppender\">"
				+ "<file>" + log.getPath() + "</file><encoder><pattern>%msg%n</pattern></encoder></appender>"
				+ "<logger name=\"AuditLogger\" level=\"INFO\"><appender-ref ref=\"FILE\"/></logger></configuration>");
		zk.put("config/app1/prop/test.007.app", "a");
		zk.useAsGlobal("app1");
		LogFactory.getLog(AuditTest.class);
		System.setProperty("audit.enable", "true");
		System.setProperty("audit.detail", "true");
		System.setProperty("audit.use_inner_config", "true");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		zk.close();
		log.delete();
	}

	@Before
	public void markLog() throws Exception {
		logged = read().length();
	}

	@After
	public void endRequest() {
		Audit.reset();
		RequestContext.set(null);
	}

	/**
	 * What the audit logger wrote during this test.
	 */
	private String logged() throws Exception {
		// The file only grows during a test, so the recorded length is a valid offset.
		return read().substring(logged);
	}

	private static String read() throws Exception {
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	private static void configure(String key, String value) {
		System.setProperty(key, value);
		ConfigurationUtil.fireChanged(key, value);
	}

	@Test
	public void shippedItemsAreCheckedAgainstThresholdsAndLogged() throws Exception {
		configure("audit.showmessage_instead_exception", "true");
		configure("audit.use_inner_config", "true");
		RequestContext.create(true).setTraceId("t1");
		// Opening and closing the resource records one redis access, which stays within limits and
		// never reaches the log.
		try (Auditable audit = Audit.audit("redis", "get", "key1")) {
		}
		// 1200 accesses, 40000 ms in total and 6000 ms at most each exceed the inner db_cost
		// limits that the log line shows: 1000, 30000 ms and 5000 ms.
		assertTrue(Audit.auditDirect("db_cost", 1200, 40000, 6000, "select 1"));
		assertTrue(Audit.isEnable("db_cost,sql"));

		// Nothing is held for display before finallyAudit runs.
		assertNull(Audit.getShowMessage());
		Audit.finallyAudit();
		String logged = logged();
		assertTrue(logged, logged.startsWith("[db_cost]数据库访问,访问次数超标(1200>1000),累计耗时超标(40000>30000ms),单次最大耗时超标(6000>5000ms),详细信息:"));
		assertTrue(logged, logged.contains("1. #1 select 1"));
		// The summary counts the failed items and lists them in order, here only db_cost.
		assertTrue(logged, logged.contains("性能审计1项不达标:\n1.[db_cost]"));
		assertTrue(logged, !logged.contains("[redis]"));
	}

	@Test
	public void thresholdsAskingForExceptionThrowAtOnceOrAtTheEnd() throws Exception {
		configure("audit.showmessage_instead_exception", "false");
		configure("audit.use_inner_config", "false");
		// The first number of each item is its access limit, 2 for dubbo_cost and 1 for
		// mservice_cost; the two items also differ in their fourth field, false against true, and
		// they fail at different times below.
		configure("audit.items", "dubbo_cost=2,0,0,false,true;mservice_cost=1,0,0,true,true");
		RequestContext.create(true).setTraceId("t2");

		// The spaces around the name are tolerated: the final message counts these three accesses
		// under dubbo_cost.
		assertTrue(Audit.auditDirect(" dubbo_cost ", 3, 30, 20));
		Audit.audit("mservice_cost", "call1").close();
		try {
			// The second mservice_cost call makes 2 > 1 and throws at once, while dubbo_cost, also
			// over its limit, throws only at finallyAudit.
			Audit.audit("mservice_cost", "call2").close();
			fail();
		} catch (OverCostException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("[traceId=t2]性能审计未达标[mservice_cost]微服务调用,访问次数超标(2>1)"));
		}
		try {
			Audit.finallyAudit();
			fail();
		} catch (OverCostException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("[traceId=t2]性能审计1项不达标:\n1.[dubbo_cost]dubbo远程调用,访问次数超标(3>2)"));
		}
		// The failure that threw at once was also written to the audit log.
		assertTrue(logged().startsWith("性能审计未达标[mservice_cost]"));
	}
}
