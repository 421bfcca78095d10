package kd.bos.login.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.db.DBTestSupport;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.service.web.WebServer;

/**
 * The login page's queries through the web node, on the management centre rows of 008 (tenant dbtest).
 */
public class ApiInterfaceActionTest {

	private static Server server;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		System.setProperty("tenant.code.type", "header");
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		System.clearProperty("tenant.code.type");
		DBTestSupport.cleanupMC();
	}

	@Test
	public void dataCentersOfTheTenantAreListed() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + "/auth/getAllDatacenters.do").openConnection();
		conn.setRequestProperty("tenantAlias", DBTestSupport.TENANT);
		assertEquals(200, conn.getResponseCode());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
		}
		JSONArray centers = JSON.parseArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < centers.size(); i++) {
			ids.add(centers.getJSONObject(i).getString("accountId"));
		}
		assertTrue(ids.toString(), ids.contains(DBTestSupport.MARIADB_ACCOUNT) && ids.contains(DBTestSupport.POSTGRESQL_ACCOUNT));
	}
}
