package kd.bos.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.util.ConfigurationUtil;

/**
 * Cost items of the request's audit, checked against their thresholds and written to the audit
 * logger.
 */
public class AuditTest {
	private static final List<String> reports = new CopyOnWriteArrayList<>();
	private static final List<String> logs = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void enableAudit() {
		System.setProperty("audit.enable", "true");
		System.setProperty("audit.detail", "true");
		System.setProperty("audit.use_inner_config", "true");
		AuditLogger.setInstance(new AuditLogger() {
			@Override
			protected boolean report0(CostItem ci, String message, AuditLogContext context) {
				reports.add(message);
				return true;
			}

			@Override
			protected void log0(String message) {
				logs.add(message);
			}
		});
	}

	@Before
	public void newRequest() {
		reports.clear();
		logs.clear();
	}

	@After
	public void endRequest() {
		Audit.reset();
		RequestContext.set(null);
	}

	private static void configure(String key, String value) {
		System.setProperty(key, value);
		ConfigurationUtil.fireChanged(key, value);
	}

	@Test
	public void shippedItemsAreCheckedAgainstThresholdsAndLogged() {
		configure("audit.showmessage_instead_exception", "true");
		configure("audit.use_inner_config", "true");
		RequestContext.create(true).setTraceId("t1");
		try (Auditable audit = Audit.audit("redis", "get", "key1")) {
		}
		assertTrue(Audit.auditDirect("db_cost", 1200, 40000, 6000, "select 1"));
		assertTrue(Audit.isEnable("db_cost,sql"));

		assertNull(Audit.getShowMessage());
		assertEquals(1, reports.size());
		String report = reports.get(0);
		assertTrue(report, report.startsWith("[db_cost]数据库访问,访问次数超标(1200>1000),累计耗时超标(40000>30000ms),单次最大耗时超标(6000>5000ms)"));
		assertTrue(report, report.contains("select 1"));
		assertEquals(1, logs.size());
		assertTrue(logs.get(0), logs.get(0).startsWith("性能审计1项不达标:\n1.[db_cost]"));
		Audit.finallyAudit();
	}

	@Test
	public void thresholdsAskingForExceptionThrowAtOnceOrAtTheEnd() {
		configure("audit.showmessage_instead_exception", "false");
		configure("audit.use_inner_config", "false");
		configure("audit.items", "dubbo_cost=2,0,0,false,true;mservice_cost=1,0,0,true,true");
		RequestContext.create(true).setTraceId("t2");

		assertTrue(Audit.auditDirect(" dubbo_cost ", 3, 30, 20));
		Audit.audit("mservice_cost", "call1").close();
		try {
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
		assertTrue(reports.get(0).startsWith("性能审计未达标[mservice_cost]"));
	}
}
