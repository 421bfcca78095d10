/*
 * Checks that the monitor forwards Zipkin's v1 API and serves the trace UI pages. setUp posts one
 * span of service "monitor-test-svc" straight to the Zipkin port. Both tests then read that span
 * back through /monitor/tc/ on the monitor node.
 */
package kd.bos.monitor.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.monitor.MonitorTestNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /monitor/tc/ pages and the api under /monitor/tc/api/v1/ forwarded to the Zipkin of
 * monitor.zipkin.url (a stand-in holding one posted trace).
 */
public class TracePagesTest {

	/**
	 * One span whose trace id and span id are both "0000000000000abc", named "get /order", with a
	 * single "sr" annotation naming the service and ip 127.0.0.1.
	 */
	private static final String SPANS = "[{\"traceId\":\"0000000000000abc\",\"id\":\"0000000000000abc\",\"name\":\"get /order\","
			+ "\"timestamp\":1700000000000000,\"duration\":1500,\"annotations\":[{\"timestamp\":1700000000000000,\"value\":\"sr\","
			+ "\"endpoint\":{\"serviceName\":\"monitor-test-svc\",\"ipv4\":\"127.0.0.1\"}}]}]";

	@BeforeClass
	public static void setUp() throws Exception {
		MonitorTestNode.start();
		// Posted once per class after the node starts; both tests depend on it.
		MonitorTestNode.call("http://127.0.0.1:" + MonitorTestNode.zipkinPort + "/api/v1/spans", SPANS);
	}

	/**
	 * Everything after the first newline, or the whole answer when there is none.
	 */
	private static String body(String answer) {
		return answer.substring(answer.indexOf('\n') + 1);
	}

	@Test
	public void servicesTracesAndATrace() throws Exception {
		assertTrue(body(MonitorTestNode.get("/monitor/tc/api/v1/services")).contains("\"monitor-test-svc\""));
		assertTrue(body(MonitorTestNode.get("/monitor/tc/api/v1/spans?serviceName=monitor-test-svc")).contains("get /order"));
		JSONArray traces = JSON.parseArray(body(MonitorTestNode.get("/monitor/tc/api/v1/traces?serviceName=monitor-test-svc")));
		assertEquals(1, traces.size());
		JSONArray trace = JSON.parseArray(body(MonitorTestNode.get("/monitor/tc/api/v1/trace/0000000000000abc")));
		assertEquals("get /order", trace.getJSONObject(0).getString("name"));
	}

	@Test
	public void tracePagesUnderTheWildcardContexts() throws Exception {
		String index = MonitorTestNode.get("/monitor/tc/");
		// Both pages must answer 200 and reference the API paths the UI calls.
		assertTrue(index, index.startsWith("200\n") && index.contains("api/v1/services"));
		String tracePage = MonitorTestNode.get("/monitor/tc/traces/0000000000000abc");
		assertTrue(tracePage, tracePage.startsWith("200\n") && tracePage.contains("api/v1/trace/"));
	}
}
