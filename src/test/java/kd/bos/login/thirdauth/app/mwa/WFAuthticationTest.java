package kd.bos.login.thirdauth.app.mwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.HttpURLConnection;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DBTestSupport;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.login.actions.PasswordLoginTest;
import kd.bos.service.web.WebServer;
import stubs.yunzhijia.YunzhijiaStandIn;

/**
 * A user opening the web node in the mobile workflow app with a collaboration-platform ticket (the ticket's username names the user) gets a session the login filter lets through.
 */
public class WFAuthticationTest {

	private static Server server;

	private static YunzhijiaStandIn yunzhijia;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		PasswordLoginTest.runScript("/kd/bos/login/t_sec_user.sql");
		yunzhijia = new YunzhijiaStandIn("yzjapp", "yzjsecret");
		System.setProperty("YunZhiJiaAppHost", "http://127.0.0.1:" + yunzhijia.start(0));
		System.setProperty("YZJAppID", "yzjapp");
		System.setProperty("YZJAppSecret", "yzjsecret");
		System.setProperty("authtication.apps", WFAuthtication.class.getName());
		System.setProperty("tenant.code.type", "header");
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		yunzhijia.stop();
		System.clearProperty("YunZhiJiaAppHost");
		System.clearProperty("YZJAppID");
		System.clearProperty("YZJAppSecret");
		System.clearProperty("authtication.apps");
		System.clearProperty("tenant.code.type");
		PasswordLoginTest.dropUserTables();
		DBTestSupport.cleanupMC();
	}

	@Test
	public void workflowTicketLogsIn() throws Exception {
		assertEquals(302, PasswordLoginTest.open(base, "/index.html", null).getResponseCode());
		String ticket = yunzhijia.issueTicket("eid1001", "yzjopenid1", "zhangsan");
		// Unlike the app-type logins, this arrival is on mobile.html and carries the ticket alone,
		// with no app type or key in the URL.
		HttpURLConnection arrival = PasswordLoginTest.open(base, "/mobile.html?ticket=" + ticket, null);
		assertEquals(200, arrival.getResponseCode());
		// The cookie attributes after the first semicolon are dropped before the cookie is sent
		// back.
		String cookie = arrival.getHeaderField("Set-Cookie");
		assertNotNull(cookie);
		// with the session cookie the login filter lets the page through
		assertEquals(200, PasswordLoginTest.open(base, "/index.html", cookie.split(";")[0]).getResponseCode());
	}
}
