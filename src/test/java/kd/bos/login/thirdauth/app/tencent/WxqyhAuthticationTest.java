package kd.bos.login.thirdauth.app.tencent;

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
import stubs.wechat.WxqyhStandIn;

/**
 * A user opening the web node from WeChat Work with its one-time code gets a session the login filter lets through.
 */
public class WxqyhAuthticationTest {

	private static Server server;

	private static WxqyhStandIn weChat;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		PasswordLoginTest.runScript("/kd/bos/login/t_sec_user.sql");
		weChat = new WxqyhStandIn("wxcorp", "wxsecret");
		System.setProperty("wxqyh.host", "http://127.0.0.1:" + weChat.start(0));
		System.setProperty("authtication.apps", WxqyhAuthtication.class.getName());
		System.setProperty("tenant.code.type", "header");
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		weChat.stop();
		System.clearProperty("wxqyh.host");
		System.clearProperty("authtication.apps");
		System.clearProperty("tenant.code.type");
		PasswordLoginTest.dropUserTables();
		DBTestSupport.cleanupMC();
	}

	@Test
	public void weChatWorkCodeLogsIn() throws Exception {
		assertEquals(302, PasswordLoginTest.open(base, "/index.html", null).getResponseCode());
		String code = weChat.issueCode("wxuser1", "13800000000");
		HttpURLConnection arrival = PasswordLoginTest.open(base, "/index.html?apptype=wxqyh&corpid=wxcorp&agentid=1000002&code=" + code, null);
		assertEquals(200, arrival.getResponseCode());
		String cookie = arrival.getHeaderField("Set-Cookie");
		assertNotNull(cookie);
		// with the session cookie the login filter lets the page through
		assertEquals(200, PasswordLoginTest.open(base, "/index.html", cookie.split(";")[0]).getResponseCode());
	}
}
