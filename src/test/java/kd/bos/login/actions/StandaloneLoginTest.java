/*
 * Runs a web node in standalone login mode and drives the form login of tenant dbtest over HTTP.
 * start loads the cluster config, management centre and user table, sets header tenant codes and
 * STANDALONE login, then starts the node and stores its address in PasswordLoginTest for the
 * shared helpers; stop reverses this. One test walks from the redirect through the form and its
 * refusals to a login that succeeds. The other checks that the login page keeps the full address
 * of the page that was asked for.
 */
package kd.bos.login.actions;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.db.DBTestSupport;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.service.web.WebServer;

/**
 * Standalone login (login.type STANDALONE) of tenant dbtest through the web node: the login filter sends to the
 * standalone login page, whose form names the data center, the user's phone and password.
 */
public class StandaloneLoginTest {

	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		PasswordLoginTest.runScript("/kd/bos/login/t_sec_user.sql");
		// Both settings must be in place before WebServer.start so that the node sees them.
		System.setProperty("tenant.code.type", "header");
		System.setProperty("login.type", "STANDALONE");
		server = WebServer.start(0, "/ierp");
		PasswordLoginTest.base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
		// as web/domain.contextUrl of conf/cluster.properties for this node's port
		System.setProperty("domain.contextUrl", PasswordLoginTest.base + "/");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		System.clearProperty("tenant.code.type");
		System.clearProperty("login.type");
		System.clearProperty("domain.contextUrl");
		PasswordLoginTest.dropUserTables();
		DBTestSupport.cleanupMC();
	}

	@Test
	public void standaloneFormLogsIn() throws Exception {
		String index = PasswordLoginTest.page("/index.html");
		// Without a session, the filter answers 302 to the login action and passes the requested
		// page along in redirect.
		assertTrue(index, index.startsWith("302 " + PasswordLoginTest.base + "/auth/login.do?redirect="));
		String form = PasswordLoginTest.page("/auth/login.do?redirect=" + URLEncoder.encode("/ierp/index.html", "UTF-8"));
		// The form must list data centre 1001, post to loginCheck and carry a password field.
		assertTrue(form, form.startsWith("200 ") && form.contains("<option value='1001'>") && form.contains("/ierp/auth/loginCheck.do")
				&& form.contains("name=\"password\""));
		// A phone number unknown in the tenant is told apart from a wrong password.
		String unknown = PasswordLoginTest.page("/auth/loginCheck.do?accountId=1001&user=13900000000&password=Kd123456");
		assertTrue(unknown, unknown.contains("租户中不存在您的帐号。"));
		// The empty string sends no password parameter at all, so a missing password and a wrong
		// one are both checked for the wrong-password page.
		for (String password : new String[] { "", "&password=wrong" }) {
			String refused = PasswordLoginTest.page("/auth/loginCheck.do?accountId=1001&user=13800000000" + password);
			assertTrue(refused, refused.startsWith("200 ") && refused.contains("密码错误。"));
		}
		// The refused attempts left no session, so the page is still redirected.
		assertTrue(PasswordLoginTest.page("/index.html").startsWith("302 "));
		String checked = PasswordLoginTest.page("/auth/loginCheck.do?accountId=1001&user=13800000000&password=Kd123456&redirect="
				+ URLEncoder.encode("/ierp/index.html", "UTF-8"));
		// A correct password answers 302 to the redirect target, and the session then lets
		// index.html through with 200.
		assertTrue(checked, checked.startsWith("302 ") && checked.contains("/ierp/index.html"));
		assertTrue(PasswordLoginTest.page("/index.html").startsWith("200 "));
	}

	@Test
	public void loginPageKeepsEveryParameterOfThePage() throws Exception {
		// Only the Location of the filter's redirect is used; the null means no cookie is sent.
		String login = PasswordLoginTest.open(PasswordLoginTest.base, "/index.html?formId=bos_user&pageId=1", null).getHeaderField("Location");
		// page() puts base in front, so it is cut from the absolute Location.
		String form = PasswordLoginTest.page(login.substring(PasswordLoginTest.base.length()));
		// The full original address is kept in the form, with & written as &amp; inside the HTML
		// attribute, so formId and pageId both survive.
		assertTrue(form, form.contains("value=\"" + PasswordLoginTest.base + "/index.html?formId=bos_user&amp;pageId=1\""));
	}
}
