package kd.bos.login.thirdauth.app.dingding;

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
import stubs.dingtalk.DingTalkStandIn;

/**
 * A user opening the web node from the DingTalk app with its one-time code gets a session the login filter lets through.
 */
public class DDAuthticationTest {

	private static Server server;

	private static DingTalkStandIn dingTalk;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		PasswordLoginTest.runScript("/kd/bos/login/t_sec_user.sql");
		// The key and secret given here are the ones the arrival URL passes as appkey and
		// appsecret.
		dingTalk = new DingTalkStandIn("ddkey", "ddsecret");
		System.setProperty("dingtalk.host", "http://127.0.0.1:" + dingTalk.start(0));
		System.setProperty("authtication.apps", DDAuthtication.class.getName());
		System.setProperty("tenant.code.type", "header");
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		dingTalk.stop();
		System.clearProperty("dingtalk.host");
		System.clearProperty("authtication.apps");
		System.clearProperty("tenant.code.type");
		PasswordLoginTest.dropUserTables();
		DBTestSupport.cleanupMC();
	}

	@Test
	public void dingTalkCodeLogsIn() throws Exception {
		// An anonymous request is redirected with 302, so the later 200 is owed to the code and
		// not to an open page.
		assertEquals(302, PasswordLoginTest.open(base, "/index.html", null).getResponseCode());
		String code = dingTalk.issueCode("dduser1", "13800000000");
		HttpURLConnection arrival = PasswordLoginTest.open(base, "/index.html?apptype=dd&appkey=ddkey&appsecret=ddsecret&code=" + code, null);
		assertEquals(200, arrival.getResponseCode());
		// Only the name=value pair before the first semicolon is sent back later; for a=b;
		// Path=/ierp that is a=b.
		String cookie = arrival.getHeaderField("Set-Cookie");
		assertNotNull(cookie);
		// with the session cookie the login filter lets the page through
		assertEquals(200, PasswordLoginTest.open(base, "/index.html", cookie.split(";")[0]).getResponseCode());
	}
}
