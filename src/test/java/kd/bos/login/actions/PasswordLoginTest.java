/*
 * Drives the web node's login flows over HTTP as a browser would: password login, tenant switch,
 * logout, forced sign-out, the PostgreSQL data center, mobile login, SMS code, LTPA token, an
 * after-login handler and a temp-file download. All helpers share one cookie map: open attaches
 * the stored cookies, and keepCookies records each Set-Cookie. call posts forms and parses JSON,
 * and page returns status, Location and body as one string. login fetches a public key for a fresh
 * access key, then posts the RSA-encrypted password. ApiInterfaceActionTest reuses runScript,
 * dropUserTables, call and login after setting base. Each test clears the cookie map before and
 * after, so sessions do not leak between tests.
 */
package kd.bos.login.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DBTestSupport;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.thirdauth.app.tencent.WxgzhLoginAfter;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.sms.impl.StandInSMSSender;
import kd.bos.service.web.WebServer;

/**
 * Password login of tenant dbtest through the web node: the password travels RSA-encrypted with the
 * public key of the access key, as the login page sends it.
 */
public class PasswordLoginTest {

	private static Server server;

	/**
	 * Not final, so another test class can point call and login at its own server.
	 */
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		DBTestSupport.setupMC();
		runScript("/kd/bos/login/t_sec_user.sql");
		// The user tables go into both data-center databases, so a login can reach either one.
		DBTestSupport.runScript(POSTGRESQL_DB, "/kd/bos/login/t_sec_user.sql");
		System.setProperty("tenant.code.type", "header");
		System.setProperty("Ignore_verifycode", "true");
		System.setProperty("login.sms.sender", StandInSMSSender.class.getName());
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		System.clearProperty("tenant.code.type");
		System.clearProperty("Ignore_verifycode");
		System.clearProperty("login.sms.sender");
		dropUserTables();
		dropUserTables(POSTGRESQL_DB);
		DBTestSupport.cleanupMC();
	}

	public static void dropUserTables() throws Exception {
		dropUserTables(TENANT_DB);
	}

	public static void dropUserTables(String url) throws Exception {
		try (Connection con = DriverManager.getConnection(url); Statement stmt = con.createStatement()) {
			// A MySQL-style executable comment: MariaDB runs the DROP VIEW inside it, while
			// PostgreSQL sees only a comment, so the same call works for both URLs.
			stmt.execute("/*! DROP VIEW IF EXISTS T_SEC_User_U */");
			for (String table : new String[] { "t_sec_user", "t_sec_user_l", "t_sec_user_u", "t_sec_userposition", "t_bas_userdefaultorg",
					"t_perm_pswstrategy", "t_perm_pswstrategy_l", "t_open_3rdapps", "t_open_3rdapps_l", "t_bas_wxqyh", "t_bas_immapping",
					"T_INT_EnabledLanguage" }) {
				// IF EXISTS keeps the drop from failing when a table was never made on this
				// database.
				stmt.execute("DROP TABLE IF EXISTS " + table);
			}
		}
	}

	// the databases of data centers 1001 and 1002 in the shipped management centre rows
	private static final String TENANT_DB = "jdbc:mariadb://127.0.0.1:3306/test?user=root";
	public static final String POSTGRESQL_DB = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";

	public static void runScript(String resource) throws Exception {
		DBTestSupport.runScript(TENANT_DB, resource);
	}

	// the cookies the web node set, sent back as a browser does
	private static final Map<String, String> cookies = new LinkedHashMap<>();

	/**
	 * A request of the app login tests to the web node at base: tenant header, a new connection, no
	 * redirects followed, the given session cookie.
	 */
	public static HttpURLConnection open(String base, String path, String cookie) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestProperty("tenantAlias", DBTestSupport.TENANT);
		conn.setRequestProperty("Connection", "close");
		conn.setInstanceFollowRedirects(false);
		// A null cookie sends no Cookie header, as on a first request.
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setRequestProperty("tenantAlias", DBTestSupport.TENANT);
		conn.setInstanceFollowRedirects(false);
		// one connection a request: a body the server leaves unread must not reach the next request
		conn.setRequestProperty("Connection", "close");
		// Joins the stored cookies as name=value pairs separated by "; ", as a browser sends them.
		// With none stored, no Cookie header is set.
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, String> e : cookies.entrySet()) {
			cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
		}
		if (cookie.length() > 0) {
			conn.setRequestProperty("Cookie", cookie.toString());
		}
		return conn;
	}

	static void keepCookies(HttpURLConnection conn) {
		// Only the part before the first ';' is kept, so attributes such as Path are dropped. A
		// name the server sets again replaces the stored value, and map order keeps the first
		// position.
		List<String> set = conn.getHeaderFields().get("Set-Cookie");
		if (set != null) {
			for (String c : set) {
				String pair = c.split(";")[0];
				int eq = pair.indexOf('=');
				cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
	}

	static JSONObject call(String path, String form) throws Exception {
		HttpURLConnection conn = open(path);
		// With a form the request becomes a POST; without one it stays the GET that open prepared.
		if (form != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, conn.getResponseCode());
		// Cookies are kept from every 200 answer, so the session cookie set by a login goes with
		// later requests.
		keepCookies(conn);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
		}
		return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
	}

	static JSONObject login(String user, String password) throws Exception {
		// No extra form fields.
		return login(user, password, "");
	}

	// the page's form: user, access key and the encrypted password, then the other fields (&name=value...)
	static JSONObject login(String user, String password, String fields) throws Exception {
		// A new access key for each login: the account followed by the current milliseconds. The
		// same key asks for the public key and is then posted with the password.
		String accessKey = user + System.currentTimeMillis();
		String publicKey = call("/auth/getPublicKey.do?accessKey=" + accessKey, null).getString("publicKey");
		// The key arrives as Base64 of an X.509 encoded RSA public key.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// One RSA block with PKCS#1 padding, then Base64. Base64 can hold '+', '/' and '=', so the
		// value is URL-encoded below.
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		// fields is appended as it is, so it must start with '&'.
		return call("/auth/login.do", "useraccount=" + user + "&accessKey=" + accessKey + "&password=" + URLEncoder.encode(encrypted, "UTF-8") + fields);
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		JSONObject answer = login("13800000000", "wrong");
		assertEquals("login.loginBizException", answer.getString("errorcode"));
		assertEquals("用户名或密码错误", answer.getString("description_cn"));
	}

	@Test
	public void rightPasswordLogsInAndOut() throws Exception {
		cookies.clear();
		try {
			// Without a session, the login filter answers 302.
			assertTrue(page("/index.html").startsWith("302 "));
			JSONObject answer = login("13800000000", "Kd123456");
			assertEquals(0, answer.getIntValue("errorcode"));
			assertEquals("张三", answer.getString("username"));
			// with the session cookie the login filter lets the page through
			assertTrue(page("/index.html").startsWith("200 "));
			// switching to data center 1001 of tenant dbtest (the user by Yunzhijia uid) makes a new session there
			String switched = page("/auth/switchTenants.do?tenantId=dbtest&accountId=1001&userid=5000001");
			assertTrue(switched, switched.startsWith("302 ") && switched.contains("/index.html"));
			assertTrue(page("/index.html").startsWith("200 "));
			// Logout answers with a redirect, and the page is then refused again.
			assertTrue(page("/auth/logout.do").startsWith("302 "));
			assertTrue(page("/index.html").startsWith("302 "));
			// signed out, the same switch makes no session
			switched = page("/auth/switchTenants.do?tenantId=dbtest&accountId=1001&userid=5000001");
			assertTrue(switched, switched.contains("请先登录"));
			assertTrue(page("/index.html").startsWith("302 "));
		} finally {
			cookies.clear();
		}
	}

	@Test
	public void signedOutSessionIsToldWhy() throws Exception {
		cookies.clear();
		try {
			assertEquals(0, login("13800000000", "Kd123456").getIntValue("errorcode"));
			// Saves the first session's cookies before the second login overwrites them in the
			// shared map.
			Map<String, String> first = new LinkedHashMap<>(cookies);
			cookies.clear();
			// the same user signs in elsewhere, which signs the first session out
			assertEquals(0, login("13800000000", "Kd123456").getIntValue("errorcode"));
			cookies.clear();
			cookies.putAll(first);
			// the tenant's session cookie alone
			cookies.remove("KERPSESSIONID");
			String message = call("/auth/getLoginErrorMessage.do", null).getString("message");
			assertTrue(message, message.contains("您已被迫下线"));
		} finally {
			cookies.clear();
		}
	}

	@Test
	public void passwordLogsInOnThePostgreSQLDataCenter() throws Exception {
		cookies.clear();
		try {
			JSONObject answer = login("13800000000", "Kd123456", "&accountId=" + DBTestSupport.POSTGRESQL_ACCOUNT);
			// get keeps the JSON value's own type, so the check needs the number 0 and not a
			// string.
			assertEquals(answer.toString(), 0, answer.get("errorcode"));
			assertEquals("张三", answer.getString("username"));
			// the user by Yunzhijia uid on data center 1002
			String switched = page("/auth/switchTenants.do?tenantId=dbtest&accountId=1002&userid=5000001");
			assertTrue(switched, switched.startsWith("302 ") && switched.contains("/index.html"));
			assertTrue(page("/index.html").startsWith("200 "));
		} finally {
			cookies.clear();
		}
	}

	@Test
	public void mobilePageLogsIntoAMobileSession() throws Exception {
		cookies.clear();
		try {
			String form = page("/auth/mobile/login.do?redirect=" + URLEncoder.encode("/ierp/mobile.html", "UTF-8"));
			// The mobile login form must list both data centers and post back to login.do with
			// isMobile=1.
			assertTrue(form, form.startsWith("200 ") && form.contains("<option value='1001'>") && form.contains("<option value='1002'>")
					&& form.contains("action=\"/ierp/auth/login.do\"") && form.contains("name=\"isMobile\" value=\"1\""));
			// what the page's script posts
			JSONObject answer = login("13800000000", "Kd123456", "&accountId=1001&isMobile=1&redirect=%2Fierp%2Fmobile.html");
			assertEquals(answer.toString(), 0, answer.get("errorcode"));
			// The mobile global session of user 1000001 on data center 1001 must be among the
			// cookies kept.
			assertTrue(cookies.containsValue(SessionUtils.getGlobalSessionByUserId("1000001", "1001", LoginClientEnum.MOBILE)[0]));
		} finally {
			cookies.clear();
		}
	}

	@Test
	public void smsCodeLogsIn() throws Exception {
		cookies.clear();
		// the day's count of messages to this phone starts again
		kd.bos.login.CacheLoginData.setAttribute("resetpwd", "13800000000totalTime", "0", 60);
		try {
			JSONObject sent = call("/auth/sms/sendMessage.do", "useraccount=13800000000");
			assertTrue(sent.toString(), sent.getBooleanValue("success"));
			String message = StandInSMSSender.getLastMessage("13800000000");
			// Keeps only the digits of the text message, which are taken as the code.
			String code = message.replaceAll("\\D", "");
			// The x prefix makes a wrong code that still holds the right digits.
			JSONObject wrong = call("/auth/sms/login.do", "useraccount=13800000000&smsCode=x" + code);
			assertEquals("手机验证码不正确或已经过期。", wrong.getString("msg"));
			// as after a Redis restart: the data center's Yunzhijia entry is not cached yet
			kd.bos.login.CacheLoginData.remove(kd.bos.login.CacheLoginData.getType4YzjEKey("1001"));
			JSONObject answer = call("/auth/sms/login.do", "useraccount=13800000000&smsCode=" + code);
			assertEquals(answer.toString(), 0, answer.get("errorcode"));
			// The SMS login made a session, so the page is let through.
			assertTrue(page("/index.html").startsWith("200 "));
			// the code served its login and is not taken again
			assertEquals("手机验证码不正确或者已经过期。", call("/auth/sms/login.do", "useraccount=13800000000&smsCode=" + code).getString("msg"));
		} finally {
			cookies.clear();
		}
	}

	@Test
	public void ltpaTokenLogsIn() throws Exception {
		cookies.clear();
		// as web/domain.contextUrl of conf/cluster.properties for this node's port
		System.setProperty("domain.contextUrl", base + "/");
		try {
			String login = "/auth/ltpaTokenLogin.do?tenantId=dbtest&user=13800000000&redirect=" + URLEncoder.encode(base + "/index.html", "UTF-8") + "&token=";
			// a token signed with another secret than the tenant's (t_mc_tenants.fsecret) is refused
			String forged = page(login + URLEncoder.encode(ltpaToken("13800000000", "another".getBytes(StandardCharsets.UTF_8)), "UTF-8"));
			assertTrue(forged, forged.contains("无效"));
			// Decoded to the same bytes as the tenant's secret, so this token verifies.
			String token = URLEncoder.encode(ltpaToken("13800000000", Base64.getDecoder().decode("ZGJ0ZXN0LWx0cGEtc2VjcmV0")), "UTF-8");
			// a redirect off this site is refused, and no session is made
			String away = page(login.replace(URLEncoder.encode(base, "UTF-8"), URLEncoder.encode("http://example.com", "UTF-8")) + token);
			// "200 null" means no Location header: the refusal is a page, not a redirect.
			assertTrue(away, away.startsWith("200 null") && away.contains("无效"));
			assertTrue(page("/index.html").startsWith("302 "));
			String answer = page(login + token);
			assertTrue(answer, answer.startsWith("302 " + base + "/index.html"));
			assertTrue(page("/index.html").startsWith("200 "));
			// with the session a single login passes the other parameters on to the redirect
			String single = page("/auth/accessTokenLogin.do?redirect=" + URLEncoder.encode(base + "/index.html?a=1", "UTF-8") + "&formId=bos_user");
			assertTrue(single, single.startsWith("302 " + base + "/index.html?a=1&formId=bos_user"));
		} finally {
			System.clearProperty("domain.contextUrl");
			cookies.clear();
		}
	}

	// the step after a login from the official account: its code's openid is no longer cached, so the user's binding stays
	@Test
	public void loginWithAnExpiredOfficialAccountCodeKeepsTheBinding() throws Exception {
		cookies.clear();
		// Registers WxgzhLoginAfter as the after-login handler for this test only; the finally
		// block clears it.
		System.setProperty("login.after.handle.classes", WxgzhLoginAfter.class.getName());
		try {
			String redirect = URLEncoder.encode("/ierp/index.html?state=wxgzh_split_wxapp&code=expiredcode", "UTF-8");
			assertEquals(0, login("13800000000", "Kd123456", "&redirect=" + redirect).getIntValue("errorcode"));
			try (Connection con = DriverManager.getConnection(TENANT_DB); Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery("SELECT fopenid FROM t_bas_immapping WHERE fuserid = '1000001'")) {
				assertTrue(rs.next());
				// The user's binding must still hold this openid after the login.
				assertEquals("wxopenid1", rs.getString(1));
			}
		} finally {
			System.clearProperty("login.after.handle.classes");
			cookies.clear();
		}
	}

	@Test
	public void tempFileLinkDownloadsForTheLoggedInUser() throws Exception {
		cookies.clear();
		// Stores the bytes in the temp-file cache and gets back a relative URL that carries an id
		// parameter.
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("report.txt", "temp file 1".getBytes(StandardCharsets.UTF_8), 60);
		try {
			// Without a session, the link is redirected like any page.
			assertTrue(page("/" + url).startsWith("302 "));
			assertEquals(0, login("13800000000", "Kd123456").getIntValue("errorcode"));
			assertEquals("200 null temp file 1", page("/" + url));
			// Replacing everything from id= on gives an id that does not exist. The answer is 200
			// with a JSON error and no Location.
			assertEquals("200 null {\"success\":\"false\",\"errorCode\":\"NotFound\"}", page("/" + url.replaceAll("id=.*", "id=tempfile-none")));
		} finally {
			CacheFactory.getCommonCacheFactory().getTempFileCache().remove(url);
			cookies.clear();
		}
	}

	// an LTPA token: header, creation and expiry (hex seconds), user, then SHA-1 of all that and the secret
	private static String ltpaToken(String user, byte[] secret) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Four fixed header bytes start the token.
		data.write(new byte[] { 0, 1, 2, 3 });
		// Lowercase 8-digit hex seconds for creation and for one hour later. For example, now = 16
		// gives 00000010, then 00000e20 (3616), then the user.
		data.write(String.format("%08x%08x%s", now, now + 3600, user).getBytes(StandardCharsets.UTF_8));
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(data.toByteArray());
		// digest(secret) feeds the secret last, after the header, times and user; its 20 bytes are
		// appended after that data.
		data.write(sha.digest(secret));
		return Base64.getEncoder().encodeToString(data.toByteArray());
	}

	static String page(String path) throws Exception {
		HttpURLConnection conn = open(path);
		// getResponseCode returns 4xx and 5xx codes without throwing. Such a body is in the error
		// stream, which may be null, so the loop checks for null.
		int code = conn.getResponseCode();
		keepCookies(conn);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			byte[] buf = new byte[4096];
			int n;
			while (in != null && (n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
		}
		// Status, Location and body joined by spaces, for example "302 <target> " or "200 null
		// <body>" when there is no Location header.
		return code + " " + conn.getHeaderField("Location") + " " + new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
