/*
 * Starts a Zipkin endpoint once for the class and points the tracer at its v1 span URL, with 100%
 * sampling and SQL tags turned on. Spans are then made four ways: a child on another thread
 * through a wrapped Runnable, a Jetty request through TraceFilter with a span in the servlet, JDBC
 * calls through DataSourceAOP, and a JedisCluster call through TraceProxy. awaitTrace polls a
 * trace by id and maps its spans by name, so tests compare parent ids as 16-digit hex. The sampler
 * test changes the percentage at runtime and sets it back to 100, because system properties are
 * shared by all tests.
 */
package kd.bos.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.instrument.TraceProxy;
import kd.bos.trace.instrument.jdbc.DataSourceAOP;
import kd.bos.trace.instrument.web.TraceFilter;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.util.ConfigurationUtil;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;
import stubs.zipkin.ZipkinStandIn;

/**
 * Spans from Tracer through a wrapped Runnable, a JDBC statement and a web request, sent to a Zipkin
 * stand-in and read back with the v1 queries the monitor makes.
 */
public class TracerTest {
	private static ZipkinStandIn zipkin;
	private static String zipkinUrl;

	@BeforeClass
	public static void startZipkin() throws IOException {
		zipkin = new ZipkinStandIn();
		// start(0) lets the server choose a free port, and the port it returns forms the base URL.
		zipkinUrl = "http://127.0.0.1:" + zipkin.start(0);
		System.setProperty("trace.enable", "true");
		System.setProperty("trace.reporter.zipkin.url", zipkinUrl + "/api/v1/spans");
		System.setProperty("trace.jdbc.tags.sql.enable", "true");
		System.setProperty("trace.sampler.type", "percent");
		System.setProperty("trace.sampler.percent", "100");
	}

	@AfterClass
	public static void stopZipkin() {
		zipkin.stop();
	}

	@Test
	public void spanCarriesAcrossWrappedRunnableAndWebRequestToZipkin() throws Exception {
		String traceId;
		long rootId;
		try (TraceSpan root = Tracer.create("test", "root")) {
			traceId = root.getInnerSpan().traceIdString();
			rootId = root.getInnerSpan().getSpanId();
			// wrap carries the current span into the new thread, so "inThread" becomes a child of
			// root. join makes the child close before root does.
			Thread thread = new Thread(InnerFactory.getTracer().wrap(() -> Tracer.create("test", "inThread").close()));
			thread.start();
			thread.join();
		}
		// Two spans are expected: "root" and "inthread", lower-cased by Zipkin.
		Map<String, JSONObject> spans = awaitTrace(traceId, 2);
		assertEquals(idToHex(rootId), spans.get("inthread").getString("parentId"));

		// Port 0 picks a free port. The real one is read from the connector at 460.
		Server jetty = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/app");
		context.addFilter(TraceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(InServlet.class, "/hello");
		jetty.setHandler(context);
		jetty.start();
		try {
			int port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/app/hello?a=1").openConnection();
			// The filter echoes the incoming traceId back (464) and uses it as the trace id,
			// padded to 16 hex digits: the six digits of "abc123" get ten leading zeros, giving
			// "0000000000abc123".
			con.setRequestProperty("traceId", "abc123");
			assertEquals(200, con.getResponseCode());
			assertEquals("abc123", con.getHeaderField("traceId"));
			con.getInputStream().close();
		} finally {
			jetty.stop();
		}
		Map<String, JSONObject> web = awaitTrace("0000000000abc123", 2);
		JSONObject request = web.get(web.keySet().stream().filter(n -> n.startsWith("http://")).findFirst().get());
		// The request span's own id equals the trace id, so it is the root, and the servlet span
		// is its child.
		assertEquals("0000000000abc123", request.getString("id"));
		assertEquals(request.getString("id"), web.get("inservlet").getString("parentId"));
	}

	@Test
	public void jdbcStatementThroughDataSourceAOPIsAChildSpan() throws Exception {
		String traceId;
		long rootId;
		try (TraceSpan root = Tracer.create("test", "root")) {
			traceId = root.getInnerSpan().traceIdString();
			rootId = root.getInnerSpan().getSpanId();
			MariaDbDataSource mariadb = new MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/test?user=root");
			try (Connection con = new DataSourceAOP(mariadb).getConnection();
					PreparedStatement ps = con.prepareStatement("select ? + 1")) {
				// Binding 41 makes the query return 42.
				ps.setInt(1, 41);
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					assertEquals(42, rs.getInt(1));
				}
			}
		}
		// Three spans: root, the prepare call and the query.
		Map<String, JSONObject> spans = awaitTrace(traceId, 3);
		JSONObject query = spans.get("preparedstatement.executequery");
		assertEquals(idToHex(rootId), query.getString("parentId"));
		// The SQL text is present as a binary annotation because trace.jdbc.tags.sql.enable is
		// true.
		assertEquals("select ? + 1", binaryAnnotation(query, "sql"));
		assertEquals(idToHex(rootId), spans.get("connection.preparestatement").getString("parentId"));
	}

	@Test
	public void samplerPercentDecidesWhichRootSpansAreExported() throws Exception {
		// The property holds the new value, and fireChanged notifies observers of the key, which
		// setting the property alone does not.
		System.setProperty("trace.sampler.percent", "0");
		ConfigurationUtil.fireChanged("trace.sampler.percent", "0");
		String dropped;
		try (TraceSpan span = Tracer.create("test", "unsampled")) {
			dropped = span.getInnerSpan().traceIdString();
			// At 0 percent a new root span is not exportable.
			assertFalse(span.getInnerSpan().isExportable());
		}
		System.setProperty("trace.sampler.percent", "100");
		ConfigurationUtil.fireChanged("trace.sampler.percent", "100");
		String kept;
		try (TraceSpan span = Tracer.create("test", "sampled")) {
			kept = span.getInnerSpan().traceIdString();
		}
		// Waiting for the sampled trace gives the reporter time to send, so the 404 for the
		// unsampled one is not just a delay.
		awaitTrace(kept, 1);
		assertEquals(404, status(zipkinUrl + "/api/v1/trace/" + dropped));
		assertTrue(get(zipkinUrl + "/api/v1/services").contains("test"));
	}

	@Test
	public void clusterClientCallThroughTraceProxyIsTraced() {
		// The property is set for this test only and cleared in finally so that other tests do not
		// see it.
		System.setProperty("reids.apo.memspan.enable", "true");
		try {
			// no nodes, so no connection is made; get gives the key back only inside the call's jedis span
			JedisCluster cluster = new JedisCluster(Collections.<HostAndPort>emptySet()) {
				@Override
				public String get(String key) {
					return MemSpanTrace.getCurrent() == null ? null : key;
				}
			};
			// The stub returns the key only when a MemSpanTrace span is current, so "k" shows that
			// the proxy opened a span around the call.
			assertEquals("k", TraceProxy.createProxy(cluster, JedisCluster.class).get("k"));
		} finally {
			System.clearProperty("reids.apo.memspan.enable");
		}
	}

	/**
	 * Public and static so that Jetty can create it from the class alone.
	 */
	public static class InServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Created while the request is handled, so it becomes a child of the request span.
			Tracer.create("test", "inServlet").close();
			resp.getWriter().write("hello");
		}
	}

	/**
	 * The trace's spans by name (Zipkin lower-cases names), once at least count have arrived.
	 */
	private static Map<String, JSONObject> awaitTrace(String traceId, int count) throws Exception {
		// Keyed by name, so spans with the same name overwrite each other and count means distinct
		// names.
		Map<String, JSONObject> byName = new HashMap<>();
		// At most 100 polls of 100 ms, about 10 s in all.
		for (int i = 0; i < 100 && byName.size() < count; i++) {
			Thread.sleep(100);
			// The status is checked first because an unknown trace does not return 200, as the 404
			// at 515 shows.
			if (status(zipkinUrl + "/api/v1/trace/" + traceId) == 200) {
				JSONArray spans = JSON.parseArray(get(zipkinUrl + "/api/v1/trace/" + traceId));
				for (int j = 0; j < spans.size(); j++) {
					byName.put(spans.getJSONObject(j).getString("name"), spans.getJSONObject(j));
				}
			}
		}
		// Fails when the number of distinct names differs from count once polling ends.
		assertEquals(count, byName.size());
		return byName;
	}

	/**
	 * Returns the value of the first annotation with the key, or null if there is none.
	 */
	private static String binaryAnnotation(JSONObject span, String key) {
		JSONArray items = span.getJSONArray("binaryAnnotations");
		for (int i = 0; i < items.size(); i++) {
			if (key.equals(items.getJSONObject(i).getString("key"))) {
				return items.getJSONObject(i).getString("value");
			}
		}
		return null;
	}

	private static String idToHex(long id) {
		// Zero-pads to 16 hex digits: 255 gives "00000000000000ff". A negative id prints as its
		// two's-complement bits.
		return String.format("%016x", id);
	}

	private static int status(String url) throws IOException {
		// Opens a new connection and reads only the response code.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}

	private static String get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
			// The "\A" delimiter makes the whole stream one token. An empty body gives "".
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}
}
