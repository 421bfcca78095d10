/*
 * Against the shared monitor node, takes a distributed lock and checks that the dlock page lists
 * it. It then force-unlocks the lock through the page's unlock parameter. A second test checks
 * that the datasource page dumps the pool MXBeans.
 */
package kd.bos.monitor.dlock;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Base64;

import kd.bos.dlock.DLock;
import kd.bos.monitor.MonitorTestNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dlock page lists a held lock and force-unlocks it; the datasource page dumps the pools.
 */
public class DLockAndDataSourcePagesTest {

	/**
	 * The runtime name makes the lock path differ between JVMs running the same tests.
	 */
	private static final String PATH = "monitor-test/" + ManagementFactory.getRuntimeMXBean().getName();

	@BeforeClass
	public static void setUp() throws Exception {
		MonitorTestNode.start();
	}

	@Test
	public void dlockPageListsAndUnlocks() throws Exception {
		DLock lock = DLock.create(PATH);
		try {
			lock.lock();
			String page = MonitorTestNode.get("/monitor/dlock");
			assertTrue(page, page.contains(PATH));
			assertNotNull(DLock.getLockInfo(PATH));

			// The page takes the lock path Base64-encoded and echoes it decoded.
			String unlock = Base64.getEncoder().encodeToString(PATH.getBytes("UTF-8"));
			page = MonitorTestNode.get("/monitor/dlock?unlock=" + unlock);
			assertTrue(page, page.contains("unlock=" + PATH));
			assertTrue(page, page.contains("<font color='red'>unlocked</font>"));
			assertNull(DLock.getLockInfo(PATH));
		} finally {
			// forceClear runs even when an assertion fails, so a held lock does not outlive the
			// test.
			DLock.forceClear(PATH);
		}
	}

	@Test
	public void datasourcePageDumpsThePools() throws Exception {
		String page = MonitorTestNode.get("/monitor/datasource");
		assertTrue(page, page.startsWith("200\n"));
		assertTrue(page, page.contains("[app-datasource]"));
		assertTrue(page, page.contains("<h3>DataSourceMXBean</h3>"));
	}
}
