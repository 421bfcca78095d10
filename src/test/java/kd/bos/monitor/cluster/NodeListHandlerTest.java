/*
 * Uses the shared monitor node of MonitorTestNode, started once per JVM, to check the cluster list
 * page and the proxy that relays requests to a node's monitor pages. The tests check that a GET
 * and a form POST both reach the node through /monitor/proxy. They also check that the proxy turns
 * away URLs that are not monitor pages of a registered node.
 */
package kd.bos.monitor.cluster;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Scanner;

import kd.bos.instance.Instance;
import kd.bos.monitor.MonitorTestNode;
import kd.bos.monitor.config.MonitorConfig;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node registers itself in ZooKeeper, /monitor lists it, and /monitor/proxy relays a
 * page of it.
 */
public class NodeListHandlerTest {

	@BeforeClass
	public static void setUp() throws Exception {
		MonitorTestNode.start();
	}

	@Test
	public void listsThisNodeAndProxiesToIt() throws Exception {
		String page = "";
		// Registration can lag behind start, so the list is polled up to 50 times 200 ms apart,
		// about ten seconds, until this instance's id appears.
		for (int i = 0; i < 50 && !page.contains(Instance.getInstanceId()); i++) {
			Thread.sleep(200);
			page = MonitorTestNode.get("/monitor");
		}
		// MonitorTestNode.call prefixes the status code and a newline, so a leading 200 and
		// newline means success.
		assertTrue(page, page.startsWith("200\n"));
		assertTrue(page, page.contains("集群监控(" + MonitorTestNode.CLUSTER + ")"));
		assertTrue(page, page.contains("appName:mservice"));
		assertTrue(page, page.contains(Instance.getInstanceId()));

		String nodePage = MonitorConfig.getNodeInfo().getMonitorUrl(false) + "/monitor/systemproperties";
		// The target URL is URL-encoded so its own colon, slashes and query stay inside the url
		// parameter.
		String relayed = MonitorTestNode.get("/monitor/proxy?url=" + URLEncoder.encode(nodePage, "UTF-8"));
		assertTrue(relayed, relayed.startsWith("200\n"));
		assertTrue(relayed, relayed.contains("java.version"));
	}

	@Test
	public void proxyRelaysAPostedForm() throws Exception {
		String nodePage = MonitorConfig.getNodeInfo().getMonitorUrl(false) + "/monitor/dlock";
		// A raw connection is used because MonitorTestNode.call posts JSON, and this form must go
		// as x-www-form-urlencoded.
		HttpURLConnection con = (HttpURLConnection) new URL(MonitorTestNode.url("/monitor/proxy?url=" + URLEncoder.encode(nodePage, "UTF-8"))).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream os = con.getOutputStream()) {
			// The dlock page takes the lock path Base64-encoded; the echo of unlock=no/such/lock
			// shows the node received and decoded the relayed form.
			os.write(("unlock=" + Base64.getEncoder().encodeToString("no/such/lock".getBytes("UTF-8"))).getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(con.getInputStream(), "UTF-8")) {
			String relayed = in.useDelimiter("\\A").next();
			assertTrue(relayed, relayed.contains("unlock=no/such/lock"));
		}
	}

	@Test
	public void proxyRelaysOnlyMonitorPages() throws Exception {
		// A URL that is not a monitor page gets the proxy's refusal page instead of a relay.
		String relayed = MonitorTestNode.get("/monitor/proxy?url=" + URLEncoder.encode("http://127.0.0.1:1/other", "UTF-8"));
		assertTrue(relayed, relayed.contains("What do you want to do?"));
		// a monitor page, but not at a node of the cluster
		relayed = MonitorTestNode.get("/monitor/proxy?url=" + URLEncoder.encode("http://127.0.0.2:" + MonitorTestNode.monitorPort + "/monitor/systemproperties", "UTF-8"));
		assertTrue(relayed, relayed.contains("What do you want to do?"));
	}
}
