/*
 * Starts the web node on a free port with verification codes switched off and checks the login
 * endpoints through call. An empty password is refused, and a public key is given for a long
 * access key but refused for a short one. call sends a form as a URL-encoded POST when one is
 * given, and a GET otherwise. It requires status 200 and parses the body as a JSON object.
 */
package kd.bos.login.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.service.web.WebServer;

/**
 * The login actions through the web node (Jetty on a free port).
 */
public class LoginActionTest {

	private static Server server;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		// Set before the server starts, and cleared in stop so later test classes see the default.
		System.setProperty("Ignore_verifycode", "true");
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		System.clearProperty("Ignore_verifycode");
	}

	static JSONObject call(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are not followed, so a redirect fails the 200 check instead of being followed
		// to another page.
		conn.setInstanceFollowRedirects(false);
		// one connection a request: a body the server leaves unread must not reach the next request
		conn.setRequestProperty("Connection", "close");
		if (form != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void emptyPasswordIsRefused() throws Exception {
		JSONObject answer = call("/auth/login.do", "useraccount=13800000000&password=");
		assertEquals("密码必须输入！", answer.getString("description_cn"));
	}

	@Test
	public void publicKeyIsGivenForAnAccessKey() throws Exception {
		// A long access key gets a key; the short one below is refused with an error message.
		JSONObject answer = call("/auth/getPublicKey.do?accessKey=13800000000-1700000000000", null);
		assertTrue(answer.getBooleanValue("success"));
		assertFalse(answer.getString("publicKey").isEmpty());
		JSONObject refused = call("/auth/getPublicKey.do?accessKey=short", null);
		assertFalse(refused.getBooleanValue("success"));
		assertEquals("非法操作！", refused.getString("errorMessage"));
	}
}
