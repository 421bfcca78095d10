/*
 * Against the shared monitor node, checks the JMX endpoints: Jolokia reads by GET and by bulk
 * POST, and a Jolokia write refused with a 403 status. It also checks the chart JSON, the metric
 * page, and the Basic login of the JDMK HTML adapter. Jolokia answers are parsed by json, which
 * strips the status line MonitorTestNode.call puts before the body.
 */
package kd.bos.monitor.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import kd.bos.monitor.MonitorTestNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jolokia on /monitor/jmxapi/ (read allowed, write refused by the policy), the chart JSON, the
 * metric page, and the JDMK adapter on JMX_HTTP_PORT.
 */
public class JmxPagesTest {

	@BeforeClass
	public static void setUp() throws Exception {
		MonitorTestNode.start();
	}

	/**
	 * Skips past the first newline, so for a status line of 200 followed by a JSON object only the
	 * object is parsed.
	 */
	private static JSONObject json(String answer) {
		return JSON.parseObject(answer.substring(answer.indexOf('\n') + 1));
	}

	@Test
	public void jolokiaReadsAnAttribute() throws Exception {
		JSONObject answer = json(MonitorTestNode.get("/monitor/jmxapi/read/java.lang:type=Runtime/Name"));
		assertEquals(answer.toJSONString(), 200, answer.getIntValue("status"));
		assertEquals(ManagementFactory.getRuntimeMXBean().getName(), answer.getString("value"));

		// The bulk form posts a JSON array of requests and gets an array of answers; the path used
		// picks one field out of the composite HeapMemoryUsage.
		String bulk = MonitorTestNode.call(MonitorTestNode.url("/monitor/jmxapi/"),
				"[{\"type\":\"read\",\"mbean\":\"java.lang:type=Memory\",\"attribute\":\"HeapMemoryUsage\",\"path\":\"used\"}]");
		JSONObject used = JSON.parseArray(bulk.substring(bulk.indexOf('\n') + 1)).getJSONObject(0);
		assertTrue(used.toJSONString(), used.getLongValue("value") > 0);
	}

	@Test
	public void jolokiaPolicyRefusesWrites() throws Exception {
		JSONObject answer = json(MonitorTestNode.get("/monitor/jmxapi/write/java.lang:type=Memory/Verbose/true"));
		// The refusal is read from the status field of the JSON body, where Jolokia reports it.
		assertEquals(answer.toJSONString(), 403, answer.getIntValue("status"));
	}

	@Test
	public void chartsAndMetricPage() throws Exception {
		JSONObject charts = json(MonitorTestNode.get("/monitor/charts.json"));
		JSONObject heap = charts.getJSONArray("charts").getJSONObject(0);
		assertEquals("HeapMemoryUsage", heap.getJSONArray("series").getJSONObject(0).getJSONObject("mbean").getString("attribute"));

		String page = MonitorTestNode.get("/monitor/metric/?title=node-1");
		assertTrue(page, page.startsWith("200\n"));
		assertTrue(page, page.contains("<title>node-1</title>"));
		// The page embeds this node's absolute charts.json URL, built from the monitor port.
		assertTrue(page, page.contains("var chartJsonUrl = \"" + MonitorTestNode.url("/monitor/charts.json") + "\""));
		assertTrue(MonitorTestNode.get("/monitor/connectcharts.json").contains("ActiveConnectionCount"));
	}

	@Test
	public void jdmkAdapterAsksForAndTakesTheAdminLogin() throws Exception {
		URL url = new URL("http://127.0.0.1:" + MonitorTestNode.jmxPort + "/");
		HttpURLConnection anonymous = (HttpURLConnection) url.openConnection();
		// A request without credentials is challenged with 401; the next one sends the admin login
		// as HTTP Basic.
		assertEquals(401, anonymous.getResponseCode());
		HttpURLConnection admin = (HttpURLConnection) url.openConnection();
		admin.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes("UTF-8")));
		assertEquals(200, admin.getResponseCode());
	}
}
