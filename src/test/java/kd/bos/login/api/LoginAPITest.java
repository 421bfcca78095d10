/*
 * Exercises the login API of the web node for tenant dbtest, with the user table loaded into both
 * MariaDB and PostgreSQL so that data centres 1001 and 1002 each have users. get and post send the
 * tenant header and return the status code, a space and the body, which the tests cut with
 * substring(4) before parsing the JSON. One test checks refusals for missing or wrong data. The
 * other runs the app token, login, filter access and logout cycle on each data centre.
 */
package kd.bos.login.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBTestSupport;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.login.actions.PasswordLoginTest;
import kd.bos.login.utils.ThirdAPIAPPUtils;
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
		PasswordLoginTest.runScript("/kd/bos/login/t_sec_user.sql");
		// Second copy of the user table for data centre 1002, used by the app token test.
		DBTestSupport.runScript(PasswordLoginTest.POSTGRESQL_DB, "/kd/bos/login/t_sec_user.sql");
		System.setProperty("tenant.code.type", "header");
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		System.clearProperty("tenant.code.type");
		PasswordLoginTest.dropUserTables();
		PasswordLoginTest.dropUserTables(PasswordLoginTest.POSTGRESQL_DB);
		DBTestSupport.cleanupMC();
	}

	/**
	 * Reads the whole body as one Scanner token through the \A delimiter. getInputStream throws
	 * for 4xx and 5xx answers, and next() throws on an empty body, so this only suits non-empty
	 * successful answers.
	 */
	static String get(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestProperty("tenantAlias", DBTestSupport.TENANT);
		conn.setRequestProperty("Connection", "close");
		conn.setInstanceFollowRedirects(false);
		try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
			return conn.getResponseCode() + " " + in.useDelimiter("\\A").next();
		}
	}

	/**
	 * Unlike get, this reads the error stream for codes of 400 and up, so refusals still come back
	 * as text.
	 */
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
		// getErrorStream can be null when there is no body; try-with-resources accepts a null and
		// the loop below checks for it.
		try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
		}
		// For example, a 200 with body {"state":"error"} becomes "200 {"state":"error"}", and
		// substring(4) then leaves just the JSON.
		return code + " " + new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void requestsWithoutTheirDataAreRefused() throws Exception {
		// An empty body is refused with the parameter error that says the post data could not be
		// read.
		JSONObject noData = JSON.parseObject(post("/api/getAppToken.do", "").substring(4));
		assertEquals("error", noData.getString("state"));
		assertEquals("参数错误:无法的得到post数据。", noData.getString("errorMsg"));
		// A login body without a password gets a parameter error describing the expected form.
		JSONObject noPassword = JSON.parseObject(post("/api/login.do", "{\"user\":\"13800000000\",\"accountId\":\"1001\"}").substring(4));
		assertEquals("error", noPassword.getString("state"));
		assertTrue(noPassword.getString("errorMsg").startsWith("参数错误:形式应该为"));
		// a wrong password on the password login without app token is told once
		String wrong = post("/api/login.do", "{\"user\":\"13800000000\",\"password\":\"wrong\",\"logintype\":\"2\",\"accountId\":\"1001\"}");
		// logintype 2 with a wrong password and no app token must answer with state error.
		assertEquals(wrong, "error", JSON.parseObject(wrong.substring(4)).getString("state"));
	}

	// on data centres 1001 (MariaDB) and 1002 (PostgreSQL)
	@Test
	public void appTokenIsGivenToAKnownApp() throws Exception {
		// 1001 is on MariaDB and 1002 on PostgreSQL, so the same steps cover both databases.
		for (String accountId : new String[] { "1001", "1002" }) {
			JSONObject answer = JSON.parseObject(post("/api/getAppToken.do", "{\"appId\":\"demoapp\",\"appSecuret\":\"demosecret\",\"accountId\":\"" + accountId + "\"}").substring(4));
			assertEquals(answer.toString(), "success", answer.getString("state"));
			String appToken = answer.getJSONObject("data").getString("app_token");
			// the token expires its timeout after now, in any time zone of the server
			long expiresIn = answer.getJSONObject("data").getLongValue("expire_time") - System.currentTimeMillis();
			// expire_time is epoch milliseconds. With a timeout of 3600 s it must be within a
			// minute of now plus 3,600,000 ms, which holds whatever the server's time zone.
			assertTrue(String.valueOf(expiresIn), Math.abs(expiresIn - ThirdAPIAPPUtils.getTokenTimeout() * 1000L) < 60000);
			// A wrong secret gets the message rejecting the appId or appSecuret.
			JSONObject refused = JSON.parseObject(post("/api/getAppToken.do", "{\"appId\":\"demoapp\",\"appSecuret\":\"wrong\",\"accountId\":\"" + accountId + "\"}").substring(4));
			assertEquals("不正确的第三方appId或appSecuret!", refused.getString("errorMsg"));
			// a newer token for the same app revokes the earlier one
			String earlier = appToken;
			// Asking again for the same app issues a new token, after which the earlier one is
			// refused as invalid or expired.
			appToken = JSON.parseObject(post("/api/getAppToken.do", "{\"appId\":\"demoapp\",\"appSecuret\":\"demosecret\",\"accountId\":\"" + accountId + "\"}").substring(4)).getJSONObject("data").getString("app_token");
			JSONObject revoked = JSON.parseObject(post("/api/login.do", "{\"apptoken\":\"" + earlier + "\",\"user\":\"13800000000\",\"accountId\":\"" + accountId + "\",\"tenantid\":\"dbtest\"}").substring(4));
			assertEquals("appToken无效或已经过期.", revoked.getString("errorMsg"));
			// with the app token a user logs in by phone and gets an access token the login filter accepts
			String login = post("/api/login.do", "{\"apptoken\":\"" + appToken + "\",\"user\":\"13800000000\",\"accountId\":\"" + accountId + "\",\"tenantid\":\"dbtest\"}");
			// A phone number together with a valid app token is enough to get an access token; no
			// password is sent.
			String accessToken = JSON.parseObject(login.substring(4)).getJSONObject("data").getString("access_token");
			assertTrue(login, accessToken != null && !accessToken.isEmpty());
			// The login filter accepts the access token as a query parameter and serves the page.
			assertTrue(get("/index.html?access_token=" + accessToken).startsWith("200 <!DOCTYPE html>"));
			assertTrue(post("/api/logout.do?access_token=" + accessToken, "{}").startsWith("200 "));
			// after logout the login filter answers the token with its session error
			assertTrue(get("/index.html?access_token=" + accessToken).contains("\"error_code\":1"));
		}
	}

}
