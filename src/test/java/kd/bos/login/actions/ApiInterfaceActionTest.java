/*
 * Starts a web node whose management-centre lookups go over HTTP to an MCApiStandIn backed by the
 * test database. It then checks the login page's queries through that node: the tenant's
 * data-center list, the language list and a password login. start sets mc.server.url, mc.type and
 * tenant.code.type before WebServer.start, so they are in place when the node starts. stop clears
 * them again and removes the user tables and the management-centre rows.
 */
package kd.bos.login.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.stream.Collectors;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBTestSupport;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.service.web.WebServer;
import stubs.mc.MCApiStandIn;

/**
 * The login page's queries through the web node, on the shipped management centre rows (tenant dbtest) served by
 * the management centre API (mc.type=API).
 */
public class ApiInterfaceActionTest {

	private static Server server;

	private static String base;

	private static MCApiStandIn mc;

	private static final String TENANT_DB = "jdbc:mariadb://127.0.0.1:3306/test?user=root";

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		PasswordLoginTest.runScript("/kd/bos/login/t_sec_user.sql");
		mc = new MCApiStandIn(TENANT_DB);
		System.setProperty("mc.server.url", "http://127.0.0.1:" + mc.start(0));
		System.setProperty("mc.type", "API");
		System.setProperty("tenant.code.type", "header");
		// Port 0 again; getPort reads the chosen port back to build base.
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		mc.stop();
		for (String key : new String[] { "mc.server.url", "mc.type", "tenant.code.type" }) {
			System.clearProperty(key);
		}
		PasswordLoginTest.dropUserTables();
		DBTestSupport.cleanupMC();
	}

	@Test
	public void dataCentersOfTheTenantAreListed() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/auth/getAllDatacenters.do").openConnection();
		// With tenant.code.type set to header, the tenant goes in this request header.
		conn.setRequestProperty("tenantAlias", DBTestSupport.TENANT);
		assertEquals(200, conn.getResponseCode());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
		}
		JSONArray centers = JSON.parseArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < centers.size(); i++) {
			ids.add(centers.getJSONObject(i).getString("accountId"));
		}
		// Both data centers of the shipped rows, MariaDB and PostgreSQL, must be listed; the
		// failure message shows the ids that were found.
		assertTrue(ids.toString(), ids.contains(DBTestSupport.MARIADB_ACCOUNT) && ids.contains(DBTestSupport.POSTGRESQL_ACCOUNT));
	}

	@Test
	public void languagesAndPasswordLogin() throws Exception {
		// Points the shared helpers of PasswordLoginTest at this server; they also reuse that
		// class's cookie map.
		PasswordLoginTest.base = base;
		JSONArray languages = JSON.parseArray(PasswordLoginTest.call("/auth/getCustomData.do", null).getString("languages"));
		// The names are sorted, so the check does not depend on the order in which the server
		// lists them.
		assertEquals("[English, 简体中文]", languages.stream().map(l -> ((JSONObject) l).getString("name")).sorted().collect(Collectors.toList()).toString());
		JSONObject answer = PasswordLoginTest.login("13800000000", "Kd123456");
		assertEquals(0, answer.getIntValue("errorcode"));
		assertEquals("张三", answer.getString("username"));
	}
}
