/*
 * Saves a small file with a non-ASCII name in the temp file cache and reads it back by two routes.
 * One route is HTTP, through a DownloadHandler mounted on a local HttpServer. The other calls
 * TempFileWebAction directly with proxy-built servlet request and response objects. The proxies
 * answer a few methods by name and return null for every other, so headers land in a map and the
 * body in a byte buffer. The checks cover the bytes, the Content-Disposition form chosen by
 * User-Agent, inline printing, and the NotFound reply after removal.
 */
package kd.bos.cache.tempfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.CacheTestCluster;
import kd.bos.cache.TempFileCache;
import kd.bos.monitor.tempfile.DownloadHandler;
import kd.bos.redis.RedisFactory;

import redis.clients.jedis.Jedis;

/**
 * C3 on this machine's Redis: the temp file cache (RedisTempFileCache, loaded by name) saves a file, and
 * TempFileWebAction and /monitor/download give it back.
 */
public class TempFileWebActionTest {

	/**
	 * Non-ASCII text in both the body and the file name makes the checks cover UTF-8 bytes and the
	 * encoded name headers.
	 */
	private static final byte[] BYTES = "hello, 临时文件".getBytes(StandardCharsets.UTF_8);

	private static final String NAME = "报告 1.txt";

	@BeforeClass
	public static void settings() throws Exception {
		CacheTestCluster.load();
	}

	/** A request with the url's query parameters and a User-Agent. */
	private static HttpServletRequest request(String url, String agent) {
		Map<String, String> params = new HashMap<>();
		// Splits the query after '?' into one value per name; each pair must hold an '=', and
		// values stay URL-encoded as in the url.
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			String[] p = pair.split("=");
			params.put(p[0], p[1]);
		}
		return (HttpServletRequest) Proxy.newProxyInstance(TempFileWebActionTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameter":
						return params.get(args[0]);
					case "getHeader":
						// Only the header name "USER-AGENT" returns the agent, so passing a null
						// agent stands for a request without one.
						return "USER-AGENT".equals(args[0]) ? agent : null;
					case "getRequestURI":
						// The URI is fixed to the tempfile download path, and the query string is
						// always the url's own.
						return "/tempfile/download.do";
					case "getQueryString":
						return url.substring(url.indexOf('?') + 1);
					default:
						return null;
					}
				});
	}

	/** A response whose headers go to headers and body to body. */
	private static HttpServletResponse response(Map<String, String> headers, ByteArrayOutputStream body) {
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				// Each byte is copied into body; the stream never blocks, so isReady is always
				// true and the listener is ignored.
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(TempFileWebActionTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getOutputStream":
						return out;
					case "setHeader":
					case "addHeader":
						// setHeader and addHeader both overwrite the one stored value, so the map
						// keeps the last header of each name.
						headers.put((String) args[0], (String) args[1]);
						return null;
					case "setContentType":
						// The content type is stored as a Content-Type header so that the
						// assertions read a single map.
						headers.put("Content-Type", (String) args[0]);
						return null;
					default:
						// Every other method, status setters included, is ignored.
						return null;
					}
				});
	}

	/** /monitor/download served by the monitor's DownloadHandler, as MonitorInstaller mounts it. */
	@Test
	public void savedFileComesBackFromMonitorDownload() throws Exception {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// save returns a map holding configkey and id, which build the query that DownloadHandler
		// reads.
		Map<String, String> saved = cache.save(NAME, BYTES, 60);
		// Port 0 lets the system pick a free port, which getAddress reports back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/monitor/download", new DownloadHandler());
		server.start();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort()
					+ "/monitor/download?configKey=" + saved.get("configkey") + "&id=" + saved.get("id")).openConnection();
			assertEquals(200, connection.getResponseCode());
			// On this route the file name is URL-encoded into a plain filename parameter.
			assertEquals("attachment;filename=" + URLEncoder.encode(NAME, "UTF-8"), connection.getHeaderField("Content-Disposition"));
			try (InputStream in = connection.getInputStream()) {
				assertArrayEquals(BYTES, ByteStreams.toByteArray(in));
			}
		} finally {
			server.stop(0);
			// remove is given a url-style string holding configKey and id.
			cache.remove("download?configKey=" + saved.get("configkey") + "&id=" + saved.get("id"));
			try (Jedis jedis = (Jedis) RedisFactory.$getJedisClientOriginal(System.getProperty("redis.serversForCache"))) {
				// The file name is kept under its own key, the id plus ".filename", which is
				// deleted here directly.
				jedis.del(saved.get("id") + ".filename");
			}
		}
	}

	@Test
	public void savedFileComesBackThroughTheWebAction() throws Exception {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// Pins the cache to RedisTempFileCache so that the Redis key names used below apply.
		assertEquals(RedisTempFileCache.class, cache.getClass());
		String url = cache.saveAsUrl(NAME, BYTES, 60);
		// The url names the cache server's config key, and the id starts with "tempfile-".
		assertTrue(url, url.startsWith("tempfile/download.do?configKey=redis.serversForCache&id=tempfile-"));
		try {
			Map<String, String> headers = new HashMap<>();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			new TempFileWebAction().download(request(url, "Mozilla/5.0"), response(headers, body));
			assertArrayEquals(BYTES, body.toByteArray());
			assertEquals("application/octet-stream", headers.get("Content-Type"));
			// A plain browser agent gets the RFC 5987 form, filename*=UTF-8'' followed by the
			// URL-encoded name.
			assertEquals("attachment;filename*=UTF-8''" + URLEncoder.encode(NAME, "UTF-8"), headers.get("Content-Disposition"));

			headers.clear();
			body.reset();
			new TempFileWebAction().download(request(url, "Mozilla/5.0 Firefox/115.0"), response(headers, body));
			// With Firefox in the agent, the name is sent as an RFC 2047 encoded word: the Base64
			// of its UTF-8 bytes between =?UTF-8?B? and ?=.
			assertEquals("attachment;filename==?UTF-8?B?" + Base64.getEncoder().encodeToString(NAME.getBytes("UTF-8")) + "?=",
					headers.get("Content-Disposition"));

			headers.clear();
			body.reset();
			// print with no agent sends the same bytes, but with an inline disposition instead of
			// attachment.
			new TempFileWebAction().print(request(url, null), response(headers, body));
			assertArrayEquals(BYTES, body.toByteArray());
			assertTrue(headers.get("Content-Disposition"), headers.get("Content-Disposition").startsWith("inline;"));

			// getInputStream accepts the url just as saveAsUrl returned it.
			assertArrayEquals(BYTES, ByteStreams.toByteArray(cache.getInputStream(url)));
		} finally {
			cache.remove(url);
			// remove leaves the file name to its timeout
			try (Jedis jedis = (Jedis) RedisFactory.$getJedisClientOriginal(System.getProperty("redis.serversForCache"))) {
				// The id is everything after "id=", the last parameter of the url.
				jedis.del(url.substring(url.indexOf("id=") + 3) + ".filename");
			}
		}
		Map<String, String> headers = new HashMap<>();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// This runs after the finally block, so the file is gone and the action writes a JSON
		// error body instead of the bytes.
		new TempFileWebAction().download(request(url, null), response(headers, body));
		assertEquals("{\"success\":\"false\",\"errorCode\":\"NotFound\"}", new String(body.toByteArray(), StandardCharsets.UTF_8));
	}
}
