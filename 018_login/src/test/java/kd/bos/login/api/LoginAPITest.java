package kd.bos.login.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBTestSupport;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.service.web.WebServer;

/**
 * The login API (/api/*.do) through the web node, for tenant dbtest.
 */
public class LoginAPITest {

	private static Server server;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		System.setProperty("tenant.code.type", "header");
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		System.clearProperty("tenant.code.type");
		DBTestSupport.cleanupMC();
	}

	static String post(String path, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestProperty("tenantAlias", DBTestSupport.TENANT);
		conn.setRequestProperty("Connection", "close");
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = conn.getResponseCode();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
		}
		return code + " " + new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void requestsWithoutTheirDataAreRefused() throws Exception {
		JSONObject noData = JSON.parseObject(post("/api/getAppToken.do", "").substring(4));
		assertEquals("error", noData.getString("state"));
		assertEquals("参数错误:无法的得到post数据。", noData.getString("errorMsg"));
		JSONObject noPassword = JSON.parseObject(post("/api/login.do", "{\"user\":\"13800000000\",\"accountId\":\"1001\"}").substring(4));
		assertEquals("error", noPassword.getString("state"));
		assertTrue(noPassword.getString("errorMsg").startsWith("参数错误:形式应该为"));
	}

	@Test
	public void logoutAnswers() throws Exception {
		assertTrue(post("/api/logout.do?access_token=none", "{}").startsWith("200 "));
	}
}
