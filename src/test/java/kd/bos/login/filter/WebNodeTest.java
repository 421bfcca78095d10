/*
 * Runs the web node from web.xml in Jetty on a free port, without management centre data, and
 * checks what it serves on its own. The tests cover the login page, the verify code image, the QR
 * image and 404 for an unknown action. Another sends several requests over one raw keep-alive
 * socket, then checks that a pool thread keeps no request context between tasks. open and text are
 * shared helpers, and text is also used by the SSO test.
 */
package kd.bos.login.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.service.web.WebServer;
import kd.bos.threads.ThreadPools;

/**
 * The web node of web.xml in Jetty on a free port: the login filter serves the login page, the action
 * dispatcher the login actions.
 */
public class WebNodeTest {

	private static Server server;

	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		LocalClusterConfig.load();
		System.setProperty("tenant.code.type", "header");
		server = WebServer.start(0, "/ierp");
		base = "http://127.0.0.1:" + WebServer.getPort(server) + "/ierp";
		// as web/domain.contextUrl of conf/cluster.properties for this node's port
		System.setProperty("domain.contextUrl", base + "/");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		System.clearProperty("tenant.code.type");
		System.clearProperty("domain.contextUrl");
	}

	static HttpURLConnection open(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are left unfollowed so tests see the node's own status code.
		conn.setInstanceFollowRedirects(false);
		// one connection a request: a body the server leaves unread must not reach the next request
		conn.setRequestProperty("Connection", "close");
		return conn;
	}

	/**
	 * Reads the error stream for codes of 400 and up, because getInputStream throws there; the
	 * bytes are decoded as UTF-8.
	 */
	public static String text(HttpURLConnection conn) throws Exception {
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void loginPageIsServed() throws Exception {
		HttpURLConnection conn = open("/login.html");
		assertEquals(200, conn.getResponseCode());
		assertTrue(text(conn).contains("./login/js/startup.js"));
	}

	@Test
	public void verifyCodeRendersAnImage() throws Exception {
		HttpURLConnection conn = open("/auth/getVerifyCode.do");
		assertEquals(200, conn.getResponseCode());
		JSONObject answer = JSON.parseObject(text(conn));
		assertNotNull(answer.getString("loginId"));
		String content = answer.getString("content");
		// content is a data URL, and the Base64 part starts after its first comma; ImageIO.read
		// returns null for bytes it cannot read as an image, so a non-null result shows a real
		// image.
		byte[] image = Base64.getDecoder().decode(content.substring(content.indexOf(',') + 1));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(image)));
	}

	@Test
	public void qrCodeCarriesTheLoginStatusAddress() throws Exception {
		HttpURLConnection conn = open("/auth/getQRCode.do?token=qr-token-1");
		// Set before getResponseCode, which is what actually sends the request.
		conn.setRequestProperty("tenantAlias", "qrtenant");
		assertEquals(200, conn.getResponseCode());
		BufferedImage image = ImageIO.read(conn.getInputStream());
		// PURE_BARCODE lets ZXing read an image that holds only the code.
		String text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))),
				java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		// With no mid or appid configured on this node, the address carries them as the text
		// "null", and the token is passed through as given.
		assertTrue(text, text.equals(base + "/auth/updateLoginStatus.do?mid=null&appid=null&token=qr-token-1"));
	}

	/** One answer of a keep-alive connection read as text (ISO-8859-1: a char a byte), chunked or not. */
	private static String answer(BufferedReader in) throws Exception {
		// The reader decodes ISO-8859-1, so each char is one byte and the counts from the headers
		// can be read char by char.
		String status = in.readLine();
		assertNotNull("the connection was closed without an answer", status);
		int length = -1;
		for (String line; !(line = in.readLine()).isEmpty();) {
			if (line.toLowerCase().startsWith("content-length:")) {
				// 15 is the length of "content-length:". For example, "Content-Length: 12" gives
				// 12.
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		StringBuilder body = new StringBuilder(status).append('\n');
		// Without a Content-Length the body is read as chunked, starting from a hex size line such
		// as "1a", which means 26.
		int n = length >= 0 ? length : Integer.parseInt(in.readLine().trim(), 16);
		while (n > 0) {
			for (int i = 0; i < n; i++) {
				body.append((char) in.read());
			}
			if (length >= 0) {
				break;
			}
			// Skips the line end after the chunk's data, then reads the next size; size 0 ends the
			// loop.
			in.readLine();
			n = Integer.parseInt(in.readLine().trim(), 16);
		}
		if (length < 0) {
			// the empty line after the last chunk
			in.readLine();
		}
		return body.toString();
	}

	@Test
	public void keepAliveConnectionAnswersEveryRequestAndPoolTasksStartClean() throws Exception {
		// A raw socket keeps every request on one HTTP/1.1 connection, which is a keep-alive
		// connection by default.
		try (Socket socket = new Socket("127.0.0.1", WebServer.getPort(server))) {
			// A read that waits more than 10 seconds throws, so a missing answer fails the test
			// instead of hanging it.
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			for (int i = 0; i < 5; i++) {
				out.write("GET /ierp/login.html HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				assertTrue(answer(in).contains("./login/js/startup.js"));
			}
			// The form is ASCII, so its length in chars equals the Content-Length in bytes.
			String form = "user=nobody&password=wrong";
			out.write(("POST /ierp/auth/login.do HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
					+ "Content-Length: " + form.length() + "\r\n\r\n" + form).getBytes(StandardCharsets.US_ASCII));
			// The bad login still gets its own answer on the same connection, after five earlier
			// answers were read in full.
			assertTrue(answer(in).contains("errorcode"));
		}
		// A single thread runs both tasks, so the second sees whatever the first left behind on
		// that thread.
		ExecutorService pool = ThreadPools.newExecutorService("webNodeTest", 1);
		pool.submit(() -> RequestContext.create()).get();
		// A context created by one task must not be visible to the next task on the same pool
		// thread.
		assertNull(pool.submit(() -> RequestContext.get()).get());
		pool.shutdown();
	}

	@Test
	public void unknownActionIsNotFound() throws Exception {
		// An action name that the dispatcher does not know is answered with 404.
		assertEquals(404, open("/auth/noSuchMethod.do").getResponseCode());
	}
}
