/*
 * Starts a JDK HttpServer on a free loopback port whose /write context records each request body
 * and its token header, and points an HttpInlinerSender at it with the token t0k. Each test gets a
 * fresh endpoint and sender. One test checks the JSON shape of a single measure and of a batch.
 * The other stops the endpoint first and expects the failure to show only as a false result.
 */
package kd.bos.metric.reporter.cloudmetric.measurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.metric.reporter.cloudmetric.HttpProtocol;
import kd.bos.metric.reporter.cloudmetric.misc.Miscellaneous;

/**
 * HttpInlinerSender posts measures as JSON to its URL, here a tiny endpoint on an ephemeral port.
 */
public class HttpInlinerSenderTest {
	private HttpServer server;
	/**
	 * The handler runs on the server's thread, not the test's, so the recorded bodies and tokens
	 * are kept in thread-safe lists.
	 */
	private final List<String> bodies = new CopyOnWriteArrayList<>();
	private final List<String> tokens = new CopyOnWriteArrayList<>();
	private HttpInlinerSender sender;

	@Before
	public void startEndpoint() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/write", exchange -> {
			bodies.add(Miscellaneous.readFrom(exchange.getRequestBody()));
			tokens.add(exchange.getRequestHeaders().getFirst("token"));
			// 204 with length -1 answers with no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		sender = new HttpInlinerSender(new HttpProtocol("http://127.0.0.1:" + server.getAddress().getPort() + "/write"), "t0k");
	}

	@After
	public void stopEndpoint() {
		server.stop(0);
	}

	@Test
	public void postsOneMeasureAndBatchesToItsUrl() {
		sender.send(new Measure("jvm", "heap.used", Collections.singletonMap("host", "a"), 12, 1500000000000L));
		Measure m1 = new Measure("db", "sql.count", null, 3, 1500000000001L);
		Measure m2 = new Measure("db", "sql.cost", null, 2.5, 1500000000002L);
		// The assertions right after rely on both posts being finished when the calls return;
		// doSend returns true because the endpoint accepted the batch.
		assertTrue(sender.doSend(Arrays.asList(m1, m2)));

		assertEquals(2, bodies.size());
		JSONObject single = JSON.parseObject(bodies.get(0));
		assertEquals("heap.used", single.getString("name"));
		assertEquals("a", single.getJSONObject("tags").getString("host"));
		assertEquals(12, single.getIntValue("value"));
		JSONArray batch = JSON.parseArray(bodies.get(1));
		assertEquals(2, batch.size());
		assertEquals("sql.cost", batch.getJSONObject(1).getString("name"));
		assertEquals(1500000000002L, batch.getJSONObject(1).getLongValue("timestamp"));
		// Each post carries the token header, so both requests record t0k.
		assertEquals(Arrays.asList("t0k", "t0k"), tokens);
	}

	@Test
	public void unreachableServerIsLoggedNotThrown() {
		server.stop(0);
		sender.send(new Measure("jvm", "heap.used", null, 1, 1L));
		// With the endpoint down, send must not throw and doSend answers false.
		assertEquals(false, sender.doSend(Collections.singletonList(new Measure("jvm", "heap.used", null, 1, 1L))));
		assertTrue(bodies.isEmpty());
	}
}
