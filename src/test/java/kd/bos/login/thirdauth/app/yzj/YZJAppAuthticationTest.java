package kd.bos.login.thirdauth.app.yzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DBTestSupport;
import kd.bos.dc.api.model.Account;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.login.CacheLoginData;
import kd.bos.login.actions.PasswordLoginTest;
import kd.bos.login.verfiy.BaseVerifier;
import kd.bos.login.verfiy.VerifyResult;
import kd.bos.service.web.WebServer;
import stubs.yunzhijia.YunzhijiaStandIn;

/**
 * A user opening the web node as a light app of the collaboration platform with its ticket gets a session the login filter lets through.
 */
public class YZJAppAuthticationTest {

	private static Server server;

	private static YunzhijiaStandIn yunzhijia;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		// the shipped user 1000001 is known on the platform by the openid yzjopenid1
		PasswordLoginTest.runScript("/kd/bos/login/t_sec_user.sql");
		// The id and secret given here are repeated in YZJAppID and YZJAppSecret, and yzjapp is
		// also the appid in the verifier test's URL.
		yunzhijia = new YunzhijiaStandIn("yzjapp", "yzjsecret");
		System.setProperty("YunZhiJiaAppHost", "http://127.0.0.1:" + yunzhijia.start(0));
		System.setProperty("YZJAppID", "yzjapp");
		System.setProperty("YZJAppSecret", "yzjsecret");
		System.setProperty("authtication.apps", YZJAppAuthtication.class.getName());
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
	public void ticketLogsIn() throws Exception {
		assertEquals(302, PasswordLoginTest.open(base, "/index.html", null).getResponseCode());
		// as after a Redis restart: the data center's Yunzhijia entry is not cached yet
		CacheLoginData.remove(CacheLoginData.getType4YzjEKey("1001"));
		String ticket = yunzhijia.issueTicket("eid1", "yzjopenid1", "zhangsan");
		HttpURLConnection arrival = PasswordLoginTest.open(base, "/mobile.html?ticket=" + ticket, null);
		assertEquals(200, arrival.getResponseCode());
		// The body is read as UTF-8 and searched for errorcode, so an error page answered with 200
		// still fails the test, with the page as message.
		String page = new String(IOUtils.toByteArray(arrival.getInputStream()), StandardCharsets.UTF_8);
		assertFalse(page, page.contains("errorcode"));
		String cookie = arrival.getHeaderField("Set-Cookie");
		assertNotNull(cookie);
		// with the session cookie the login filter lets the page through
		assertEquals(200, PasswordLoginTest.open(base, "/index.html", cookie.split(";")[0]).getResponseCode());
	}

	/**
	 * A verifier that reports success for any input, so the later failure can only come from the
	 * verifier listed after it.
	 */
	public static class PassingVerifier implements BaseVerifier {
		@Override
		public VerifyResult verify(Map<Object, String> systemParameters, Map<String, String[]> requestParameters, Account account) {
			VerifyResult result = new VerifyResult();
			result.setSucceed(true);
			return result;
		}
	}

	/**
	 * A verifier whose check throws instead of returning a result, standing for a backend that
	 * cannot answer.
	 */
	public static class BrokenVerifier implements BaseVerifier {
		@Override
		public VerifyResult verify(Map<Object, String> systemParameters, Map<String, String[]> requestParameters, Account account) {
			throw new IllegalStateException("verifier backend down");
		}
	}

	// the light-app login by app id and ticket, with a verifier that passes before one that fails
	@Test
	public void failingVerifierStopsTheLightAppLogin() throws Exception {
		String apps = System.getProperty("authtication.apps");
		// With authtication.apps cleared, YZJAppAuthtication does not take the appid and ticket
		// request. apps is non-null here because start set it, which the setProperty call in
		// finally relies on.
		System.clearProperty("authtication.apps");
		// Verifiers are listed comma-separated: the passing one first, the throwing one second.
		System.setProperty("login_verfiers", PassingVerifier.class.getName() + "," + BrokenVerifier.class.getName());
		try {
			String ticket = yunzhijia.issueTicket("eid1", "yzjopenid1", "zhangsan");
			HttpURLConnection arrival = PasswordLoginTest.open(base, "/index.html?appid=yzjapp&ticket=" + ticket, null);
			assertEquals(200, arrival.getResponseCode());
			String page = new String(IOUtils.toByteArray(arrival.getInputStream()), StandardCharsets.UTF_8);
			// The page shows a system error telling the user to contact the administrator, and no
			// Set-Cookie is sent: the exception ends the login instead of letting it pass.
			assertTrue(page, page.contains("系统错误，请联系系统管理员！"));
			assertNull(arrival.getHeaderField("Set-Cookie"));
		} finally {
			// Restoring runs even when an assertion fails, so ticketLogsIn, whichever order JUnit
			// runs it in, sees the properties start set.
			System.clearProperty("login_verfiers");
			System.setProperty("authtication.apps", apps);
		}
	}
}
