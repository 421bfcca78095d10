/*
 * Drives DefaultApiClient and InternalApiClient against a local JDK HttpServer. startServer first
 * stores a log configuration through a test ZooKeeper config, then binds the server to a free port
 * and records its base URL. /echo returns what the client sent, so the tests can check the method,
 * encoded query, cookie header, content type and JSON body. Each test creates its own client and
 * closes it in finally; the cases cover synchronous and callback execution, a 404 reported as a
 * failed result, and relative URLs resolved against a system property.
 */
package kd.bos.api.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.api.client.ApiRequest;
import kd.bos.api.client.ApiResult;
import kd.bos.config.client.ZkTestConfig;
import kd.bos.exception.KDException;

import org.apache.http.client.HttpResponseException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DefaultApiClientTest {

	private static ZkTestConfig zk;
	private static HttpServer server;
	private static String base;

	/**
	 * /echo answers 200 with a JSON object of what it received; /missing answers 404.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		// the client's logger reads log.config from the global configuration in ZooKeeper
		zk = new ZkTestConfig("/kd-test-006-apiclient", "c1");
		// Logback XML with a console appender and a bare message pattern, stored under the common
		// config path.
		zk.put("config/common/prop/log.config", "<configuration><appender name=\"STDOUT\" class=\"ch.qos.logback.core.ConsoleAppender\">"
				+ "<encoder><pattern>%msg%n</pattern></encoder></appender><root level=\"INFO\"><appender-ref ref=\"STDOUT\"/></root></configuration>");
		zk.put("config/app1/prop/test.006.app", "a");
		zk.useAsGlobal("app1");
		// Port 0 asks for a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				byte[] buf = new byte[1024];
				// Reads the whole request body in 1 KB chunks until read returns -1.
				for (int n; (n = in.read(buf)) != -1;) {
					body.write(buf, 0, n);
				}
			}
			// The body goes in as raw JSON, not as a string, so a posted JSON value comes back
			// nested; an empty body becomes null, and a missing header becomes the text null.
			String json = "{\"method\":\"" + exchange.getRequestMethod() + "\",\"query\":\""
					+ exchange.getRequestURI().getRawQuery() + "\",\"cookie\":\""
					+ exchange.getRequestHeaders().getFirst("Cookie") + "\",\"contentType\":\""
					+ exchange.getRequestHeaders().getFirst("Content-Type") + "\",\"body\":"
					+ (body.size() == 0 ? "null" : body.toString("UTF-8")) + "}";
			byte[] out = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.createContext("/missing", exchange -> {
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		// Tests build their URLs from this base, so the random port is used everywhere.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// stop(0) stops the server without waiting for open exchanges.
		server.stop(0);
		zk.close();
	}

	@Test
	public void executesGetAndPost() {
		DefaultApiClient client = new DefaultApiClient();
		try {
			ApiRequest get = new ApiRequest(ApiRequest.Method.GET, base + "/echo");
			get.setParameters(Collections.singletonMap("q", "a b"));
			get.addCookie("sid", "s1");
			ApiResult result = client.execute(get);
			assertTrue(result.isOk());
			Map<?, ?> echo = result.getData(Map.class);
			assertEquals("GET", echo.get("method"));
			// The space in "a b" arrives form-encoded as +.
			assertEquals("q=a+b", echo.get("query"));
			// The cookie header is written as name=value followed by a semicolon.
			assertEquals("sid=s1;", echo.get("cookie"));
			assertTrue(result.getHeaders().containsValue("application/json"));

			ApiRequest post = new ApiRequest(ApiRequest.Method.POST, base + "/echo");
			post.setPostData("{\"name\":\"中文\"}");
			echo = client.execute(post).getData(Map.class);
			assertEquals("POST", echo.get("method"));
			// setPostData sends the JSON as UTF-8, so the Chinese text survives the round trip and
			// decodes to the same map.
			assertEquals("application/json; charset=UTF-8", echo.get("contentType"));
			assertEquals(Collections.singletonMap("name", "中文"), echo.get("body"));
		} finally {
			client.close();
		}
	}

	@Test
	public void asynExecuteCallsBackAndNon200IsAFailedResult() throws Exception {
		DefaultApiClient client = new DefaultApiClient();
		try {
			ApiRequest post = new ApiRequest(ApiRequest.Method.POST, base + "/echo");
			post.setPostData("[1,2]");
			CompletableFuture<ApiResult> done = new CompletableFuture<>();
			// done::complete passes the callback's result into the future, which the test waits on
			// for at most 10 seconds.
			client.asynExecute(post, done::complete);
			ApiResult result = done.get(10, TimeUnit.SECONDS);
			// The regex keeps only the raw body text from the echoed JSON.
			assertEquals("[1,2]", result.getData().replaceAll(".*\"body\":(.*)}", "$1"));

			ApiResult missing = client.execute(new ApiRequest(ApiRequest.Method.GET, base + "/missing"));
			assertFalse(missing.isOk());
			// A non-200 answer comes back as a failed result holding an HttpResponseException with
			// the status code, not as a thrown exception.
			assertEquals(404, ((HttpResponseException) missing.getException()).getStatusCode());
		} finally {
			client.close();
		}
	}

	@Test
	public void internalClientPrefixesRelativeUrls() {
		InternalApiClient client = new InternalApiClient();
		String key = "bos.api.internal.url";
		try {
			// Cleared first so the missing-property path runs whatever the JVM started with.
			System.clearProperty(key);
			try {
				client.execute(new ApiRequest(ApiRequest.Method.GET, "echo"));
				fail("missing " + key + " must fail");
			} catch (KDException e) {
				assertTrue(e.getMessage().contains(key));
			}
			// The base ends with a slash and the path starts with one, and the call is still
			// expected to reach /echo.
			System.setProperty(key, base + "/");
			ApiResult result = client.execute(new ApiRequest(ApiRequest.Method.GET, "/echo"));
			assertEquals("GET", result.getData(Map.class).get("method"));
		} finally {
			System.clearProperty(key);
			client.close();
		}
	}
}
