package kd.bos.login.thirdauth.app.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DBTestSupport;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.login.actions.PasswordLoginTest;
import kd.bos.service.web.WebServer;

/**
 * A user opening the web node from the AI system with the openid it knows the user by gets a session the login filter lets through.
 */
public class AiAppAuthticationTest {

	private static Server server;

	private static String base;

	// the database of data center 1001 in the shipped management centre rows
	private static final String TENANT_DB = "jdbc:mariadb://127.0.0.1:3306/test?user=root";

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		PasswordLoginTest.runScript("/kd/bos/login/t_sec_user.sql");
		// user 1000001 is known to the AI system by this openid
		try (Connection con = DriverManager.getConnection(TENANT_DB);
				PreparedStatement update = con.prepareStatement("UPDATE t_sec_user SET fopenid = ? WHERE fid = ?")) {
			update.setString(1, "aiopenid1");
			update.setLong(2, 1000001L);
			update.executeUpdate();
		}
		System.setProperty("authtication.apps", AiAppAuthtication.class.getName());
		System.setProperty("tenant.code.type", "header");
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		System.clearProperty("authtication.apps");
		System.clearProperty("tenant.code.type");
		PasswordLoginTest.dropUserTables();
		DBTestSupport.cleanupMC();
	}

	@Test
	public void aiSystemOpenidLogsIn() throws Exception {
		assertEquals(302, PasswordLoginTest.open(base, "/index.html", null).getResponseCode());
		HttpURLConnection arrival = PasswordLoginTest.open(base, "/index.html?system=aisystem&openid=aiopenid1", null);
		assertEquals(200, arrival.getResponseCode());
		String cookie = arrival.getHeaderField("Set-Cookie");
		assertNotNull(cookie);
		// with the session cookie the login filter lets the page through
		assertEquals(200, PasswordLoginTest.open(base, "/index.html", cookie.split(";")[0]).getResponseCode());
	}

	// the recognition service's callback names the user for the page polling with the token it was given
	@Test
	public void aiCallbackLogsInOnlyWithAnIssuedToken() throws Exception {
		String token = JSON.parseObject(read(PasswordLoginTest.open(base, "/auth/getVoiceToken.do", null))).getString("token");
		assertTrue(read(PasswordLoginTest.open(base, "/auth/AICallbackByDarwin.do?userid=aiopenid1&loginType=voice&token=" + token, null)).contains("true"));
		// the page polls for its tenant
		HttpURLConnection poll = PasswordLoginTest.open(base, "/auth/AILoginPoll.do?pollType=face&token=" + token, null);
		assertTrue(read(poll).contains("\"status\":\"1\""));
		assertEquals(200, PasswordLoginTest.open(base, "/index.html", poll.getHeaderField("Set-Cookie").split(";")[0]).getResponseCode());
		// a token the server did not give out
		assertTrue(read(PasswordLoginTest.open(base, "/auth/AICallbackByDarwin.do?userid=aiopenid1&token=x" + token, null)).contains("false"));
		poll = PasswordLoginTest.open(base, "/auth/AILoginPoll.do?pollType=face&token=x" + token, null);
		assertEquals("", read(poll));
		assertNull(poll.getHeaderField("Set-Cookie"));
	}

	private static String read(HttpURLConnection conn) throws Exception {
		try (InputStream in = conn.getInputStream()) {
			return new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8);
		}
	}
}
