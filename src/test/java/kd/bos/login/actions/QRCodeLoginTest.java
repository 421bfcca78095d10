package kd.bos.login.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBTestSupport;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.service.web.WebServer;
import stubs.yunzhijia.YunzhijiaStandIn;

/**
 * QR code login of a tenant on a private collaboration cloud (user source 1, management centre data in ZK): the login
 * page gets a token, the phone app opens the code's address with its ticket, the page's poll gets the session.
 */
public class QRCodeLoginTest {

	private static Server server;

	private static YunzhijiaStandIn cloud;

	/**
	 * Paired by index with the values array in start, so order matters; values has one entry
	 * fewer, which leaves domain.contextUrl until the web node's port is known, while stop still
	 * clears all nine keys.
	 */
	private static final String[] SETTINGS = { "mc.type", "mc.tenant.ids", "mc.tenant.dbtest.data", "dbtest_mid", "dbtest_appid",
			"dbtest_securet", "dbtest_XtHost", "tenant.code.type", "domain.contextUrl" };

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		// The user rows must exist before the openid update below can match fid 1000001.
		PasswordLoginTest.runScript("/kd/bos/login/t_sec_user.sql");
		// user 1000001 is known on the private cloud by this openid
		try (Connection con = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test?user=root");
				PreparedStatement update = con.prepareStatement("UPDATE t_sec_user SET fopenid = ? WHERE fid = ?")) {
			update.setString(1, "pcdopenid1");
			update.setLong(2, 1000001L);
			update.executeUpdate();
		}
		// start(0) takes a free port and returns it; the same app id and secret are handed to the
		// web node through the properties below.
		cloud = new YunzhijiaStandIn("pcdapp", "pcdsecret");
		String[] values = { "ZK", "[{\"tenantnumber\":\"dbtest\",\"tenantname\":\"DB test\"}]",
				"[{\"datacenterid\":\"1001\",\"datacentername\":\"QR\",\"datacenternumber\":\"qr\",\"isdefault\":true,\"eid\":\"pcdmid\","
						+ "\"usersourcetype\":\"[1]\",\"instancelist\":[{\"routekey\":\"\",\"readonly\":\"0\",\"dbinsatnce\":\"test\","
						+ "\"dbip\":\"127.0.0.1\",\"dbport\":\"3306\",\"dbuser\":\"root\",\"dbpassword\":\"\",\"dbtype\":2}]}]",
				"pcdmid", "pcdapp", "pcdsecret", "http://127.0.0.1:" + cloud.start(0), "header" };
		for (int i = 0; i < values.length; i++) {
			System.setProperty(SETTINGS[i], values[i]);
		}
		// Started only after every setting above is in place, since the node reads them while it
		// serves.
		server = WebServer.start(0, "/ierp");
		PasswordLoginTest.base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
		// The expected QR address in the test is built from this value, so it has to carry the
		// real port.
		System.setProperty("domain.contextUrl", PasswordLoginTest.base + "/");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		cloud.stop();
		for (String key : SETTINGS) {
			System.clearProperty(key);
		}
		PasswordLoginTest.dropUserTables();
		DBTestSupport.cleanupMC();
	}

	/**
	 * Requires an answer starting with "200 " and shows the whole answer if it does not; parsing
	 * from the first '{' drops the status prefix.
	 */
	private static JSONObject json(String path) throws Exception {
		String answer = PasswordLoginTest.page(path);
		assertTrue(answer, answer.startsWith("200 "));
		return JSON.parseObject(answer.substring(answer.indexOf('{')));
	}

	@Test
	public void scannedCodeLogsIn() throws Exception {
		JSONObject code = json("/auth/yzjQRlogin.do").getJSONObject("data");
		String token = code.getString("token");
		// The code's address is the context URL plus getQRCode.do with this token.
		assertEquals(PasswordLoginTest.base + "/auth/getQRCode.do?token=" + token, code.getString("url"));
		// not scanned yet: the poll answers nothing
		assertEquals("200 null ", PasswordLoginTest.page("/auth/yzjQRloginPoll.do?token=" + token));
		// The ticket names the mid and the openid set in start, which is how the web node can map
		// it to user 1000001.
		String ticket = cloud.issueTicket("pcdmid", "pcdopenid1", "zhangsan");
		// Plays the phone opening the code's address; its answer is ignored and only its effect on
		// the next poll is checked.
		PasswordLoginTest.page("/auth/updateLoginStatus.do?mid=pcdmid&appid=pcdapp&token=" + token + "&ticket=" + ticket);
		JSONObject poll = json("/auth/yzjQRloginPoll.do?token=" + token);
		// Once the ticket has been accepted, the same token's poll reports status 1 and the user's
		// name.
		assertEquals(poll.toString(), 1, poll.getIntValue("status"));
		assertEquals("张三", poll.getString("username"));
		// A 200 from index.html, with no redirect to a login page, shows that the session the poll
		// set is in effect.
		assertTrue(PasswordLoginTest.page("/index.html").startsWith("200 "));
	}
}
