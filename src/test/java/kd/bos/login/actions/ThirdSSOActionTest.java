package kd.bos.login.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DBTestSupport;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.login.filter.WebNodeTest;
import kd.bos.service.web.WebServer;
import stubs.sso.ThirdSSOStandIn;
import stubs.sso.ThirdSSOStandInHandler;

/**
 * Third-party SSO of a tenant whose data centre (management centre data in ZK) names an SSO plugin: the login
 * filter sends the browser to the sign-in service, whose ticket comes back to auth/callbackTrdSSO.do.
 */
public class ThirdSSOActionTest {

	private static Server server;

	private static ThirdSSOStandIn sso;

	/**
	 * Ends with a slash, unlike the other login tests, so paths are appended without a leading
	 * one.
	 */
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		PasswordLoginTest.runScript("/kd/bos/login/t_sec_user.sql");
		sso = new ThirdSSOStandIn();
		sso.addUser("zhangsan", "sso-secret");
		// start(0) picks a free port; the web node finds the sign-in service through sso.host.
		System.setProperty("sso.host", "http://127.0.0.1:" + sso.start(0));
		System.setProperty("mc.type", "ZK");
		// user sources 2 (own users) and 3 (third party)
		System.setProperty("mc.tenant." + DBTestSupport.TENANT + ".data", "[{\"datacenterid\":\"3001\",\"datacentername\":\"SSO\","
				+ "\"datacenternumber\":\"sso\",\"isdefault\":true,\"usersourcetype\":\"[2,3]\",\"ssoplugin\":\""
				+ ThirdSSOStandInHandler.class.getName() + "\",\"instancelist\":[{\"routekey\":\"\",\"readonly\":\"0\","
				+ "\"dbinsatnce\":\"test\",\"dbip\":\"127.0.0.1\",\"dbport\":\"3306\",\"dbuser\":\"root\",\"dbpassword\":\"\",\"dbtype\":2}]}]");
		System.setProperty("tenant.code.type", "header");
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp/";
		// as web/domain.contextUrl of conf/cluster.properties for this node's port
		System.setProperty("domain.contextUrl", base);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		sso.stop();
		// The same five keys start sets.
		for (String key : new String[] { "sso.host", "mc.type", "mc.tenant." + DBTestSupport.TENANT + ".data", "tenant.code.type", "domain.contextUrl" }) {
			System.clearProperty(key);
		}
		PasswordLoginTest.dropUserTables();
		DBTestSupport.cleanupMC();
	}

	/**
	 * Each request names the tenant by header and closes its connection. Redirects are not
	 * followed, so tests can read Location. The cookie is sent only when given.
	 */
	private static HttpURLConnection open(String url, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestProperty("tenantAlias", DBTestSupport.TENANT);
		conn.setRequestProperty("Connection", "close");
		conn.setInstanceFollowRedirects(false);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	/** The sign-in service's answer to the user's name and password on the page the login filter sent to. */
	private static HttpURLConnection signIn(String password) throws Exception {
		HttpURLConnection page = open(base + "index.html", null);
		assertEquals(302, page.getResponseCode());
		String signInPage = page.getHeaderField("Location");
		// Appending with & below relies on this address already having its service query.
		assertTrue(signInPage, signInPage.startsWith(System.getProperty("sso.host") + "/login?service="));
		return open(signInPage + "&username=zhangsan&password=" + password, null);
	}

	@Test
	public void ssoTicketLogsIn() throws Exception {
		HttpURLConnection signedIn = signIn("sso-secret");
		assertEquals(302, signedIn.getResponseCode());
		String callback = signedIn.getHeaderField("Location");
		assertTrue(callback, callback.startsWith(base + "auth/callbackTrdSSO.do?tenantNo=" + DBTestSupport.TENANT));
		HttpURLConnection back = open(callback, null);
		assertEquals(302, back.getResponseCode());
		assertEquals(base + "index.html", back.getHeaderField("Location"));
		// Only the name=value part before the first ';' is sent back as the Cookie header.
		String cookie = back.getHeaderField("Set-Cookie");
		assertNotNull(cookie);
		assertEquals(200, open(base + "index.html", cookie.split(";")[0]).getResponseCode());
		// the ticket is spent: shown again it logs nobody in
		HttpURLConnection again = open(callback, null);
		// A second use of the same callback answers 200 with a page telling that no account was
		// found, not a redirect.
		assertEquals(200, again.getResponseCode());
		assertTrue(WebNodeTest.text(again).contains("您的账号在系统中不存在"));
	}

	@Test
	public void wrongSignInGetsNoTicket() throws Exception {
		assertEquals(401, signIn("wrong").getResponseCode());
	}
}
