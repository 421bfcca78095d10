/*
 * Reads the monitor's JVM pages for the running node and checks what each one shows. The property
 * and thread-dump tests set up their own visible state and undo it in finally. The histogram is
 * opened both through /monitor/proxy and directly. The CPU test starts a timed collection, polls
 * until a sample arrives and then stops it.
 */
package kd.bos.monitor.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;

import kd.bos.monitor.MonitorTestNode;
import kd.bos.monitor.config.MonitorConfig;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * System properties, thread dump, class histogram (jmap) and per-thread CPU (top -H with
 * jstack) of the running node.
 */
public class JvmPagesTest {

	@BeforeClass
	public static void setUp() throws Exception {
		MonitorTestNode.start();
	}

	@Test
	public void systemPropertiesLeaveOutSystemPropertiesNotShow() throws Exception {
		// Both properties are set before the page is read; only the value of monitor.test.shown
		// may appear, and both are cleared in finally so no later test in this JVM sees them.
		System.setProperty("monitor.test.hidden", "secret-value-1");
		System.setProperty("monitor.test.shown", "shown-value-2");
		try {
			String page = MonitorTestNode.get("/monitor/systemproperties");
			assertTrue(page, page.contains("shown-value-2"));
			assertFalse(page, page.contains("secret-value-1"));
		} finally {
			System.clearProperty("monitor.test.hidden");
			System.clearProperty("monitor.test.shown");
		}
	}

	@Test
	public void threadDumpListsTheServerThreads() throws Exception {
		// a name with a short time after its marker is shown whole
		CountDownLatch done = new CountDownLatch(1);
		// The thread parks on the latch, so it is alive while the dump is taken; the countDown in
		// finally lets it end, and an interrupt ends it too.
		Thread shortTime = new Thread(() -> {
			try {
				done.await();
			} catch (InterruptedException e) {
				// ends
			}
		}, "monitor-test-job/time:12");
		shortTime.start();
		try {
			String page = MonitorTestNode.get("/monitor/threaddump");
			assertTrue(page, page.startsWith("200\n"));
			// Names of threads the monitor server itself runs, as they appear in the dump.
			assertTrue(page, page.contains("MonitorRegistryServcie-1"));
			assertTrue(page, page.contains("HTTP-Dispatcher"));
			assertTrue(page, page.contains("_[monitor-test-job/time:12]"));
		} finally {
			done.countDown();
		}
	}

	@Test
	public void meminfoShowsTheJmapHistogram() throws Exception {
		// opened as the node list links it: through the proxy, which adds proxyurl
		String nodePage = MonitorConfig.getNodeInfo().getMonitorUrl(false) + "/monitor/meminfo?title=mem&clsName=java.lang.String";
		// The node's own meminfo URL is URL-encoded into the single url parameter of the proxy, so
		// its ?, & and = do not split the outer query.
		String page = MonitorTestNode.get("/monitor/proxy?url=" + URLEncoder.encode(nodePage, "UTF-8"));
		assertTrue(page, page.startsWith("200\n"));
		assertTrue(page, page.contains("'clsName':'java.lang.String'"));
		// The page holds the requested class name and not another class's.
		assertFalse(page, page.contains("'clsName':'java.util.HashMap'"));

		// opened directly: no proxyurl
		page = MonitorTestNode.get("/monitor/meminfo?title=mem&clsName=java.lang.String");
		assertTrue(page, page.contains("'clsName':'java.lang.String'"));
	}

	@Test
	public void threadCpuCollectsSamplesOfThisProcess() throws Exception {
		String top = MonitorTestNode.get("/monitor/top?title=cpu");
		assertTrue(top, top.contains("threadCpuCollect"));

		// Starts a collection with time=3; code "0" in the answer means it was accepted.
		assertTrue(MonitorTestNode.get("/monitor/threadCpuCollect?action=start&time=3").contains("\"code\":\"0\""));
		JSONArray samples = new JSONArray();
		// Polls at most 40 times, 250 ms apart (about 10 s), until a refresh returns a data array
		// with at least one sample.
		for (int i = 0; i < 40 && samples.isEmpty(); i++) {
			Thread.sleep(250);
			String page = MonitorTestNode.get("/monitor/threadCpuCollect?action=refresh&dindex=0&limit=5");
			JSONObject json = JSON.parseObject(page.substring(page.indexOf('\n') + 1));
			if (json.containsKey("data")) {
				samples = json.getJSONArray("data");
			}
		}
		// Stop comes before the assertions, so a failed check still leaves the collector stopped.
		MonitorTestNode.get("/monitor/threadCpuCollect?action=stop");
		assertFalse(samples.isEmpty());
		// The first sample is a list of thread entries; |= keeps serverThread true once any
		// entry's threadName starts with "monitor-http-".
		JSONArray threads = samples.getJSONArray(0);
		boolean serverThread = false;
		for (int i = 0; i < threads.size(); i++) {
			serverThread |= threads.getJSONObject(i).getString("threadName").startsWith("monitor-http-");
		}
		assertTrue(threads.toJSONString(), serverThread);
	}
}
