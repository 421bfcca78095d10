package kd.bos.kcf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.kcf.message.KRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KCFServletTest {

	/**
	 * Answers with the route variables, the parameter a and the request body; operation "boom"
	 * fails.
	 */
	public static class EchoService implements ServiceType {
		@Override
		public void initialize(KCFConfig config) {
		}

		@Override
		public void service(ServiceContext ctx) {
			// operationId is a route variable, so calling /echo/f1/boom takes the failure path.
			if ("boom".equals(ctx.getEnvVar("operationId"))) {
				throw KCFException.InternalFmtEx("操作%s失败", "boom");
			}
			KRequest request = ctx.getRequest();
			// Insertion order is kept, so the JSON field order matches the expected strings
			// exactly.
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("formId", ctx.getEnvVar("formId"));
			data.put("operationId", ctx.getEnvVar("operationId"));
			data.put("a", request.getParameter("a"));
			// getData carries the raw body: null for a GET, and for a POST the JSON text as a
			// string, which is why it appears escaped in the expected answer.
			data.put("body", request.getData());
			ctx.getResponse().success(data);
		}
	}

	private static Server server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick the port; it is read through getURI after the server starts.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/ierp");
		ServletHolder holder = new ServletHolder(new KCFServlet());
		// Each route entry is a path pattern, a colon, the service class name and a closing
		// semicolon.
		holder.setInitParameter(KCFServlet.ROUTE_PATH, "/echo/{formId}/{operationId}:" + EchoService.class.getName() + ";");
		context.addServlet(holder, "/kcf/*");
		server.setHandler(context);
		server.start();
		base = "http://127.0.0.1:" + server.getURI().getPort() + "/ierp/kcf";
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static String call(String method, String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		// Only a request with a body gets output enabled and a JSON content type; a GET sends
		// nothing.
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Failures are expected as 200 too, so any other status fails the call itself.
		assertEquals(200, conn.getResponseCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = conn.getInputStream()) {
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		}
		// Decoded as UTF-8 because the answers contain Chinese text.
		return out.toString("UTF-8");
	}

	@Test
	public void routesGetAndPostToServiceType() throws Exception {
		assertEquals("{\"success\":\"true\",\"errorCode\":\"success\",\"data\":"
				+ "{\"formId\":\"f1\",\"operationId\":\"save\",\"a\":\"1\",\"body\":null}}",
				call("GET", base + "/echo/f1/save?a=1", null));
		assertEquals("{\"success\":\"true\",\"errorCode\":\"success\",\"data\":"
				+ "{\"formId\":\"f2\",\"operationId\":\"load\",\"a\":\"2\",\"body\":\"{\\\"k\\\":\\\"中\\\"}\"}}",
				call("POST", base + "/echo/f2/load?a=2", "{\"k\":\"中\"}"));
	}

	@Test
	public void failuresAreWrittenAsFailedResults() throws Exception {
		assertEquals("{\"success\":\"false\",\"errorCode\":\"fail\",\"message\":\"操作boom失败\",\"stack\":\"\"}",
				call("GET", base + "/echo/f1/boom", null));
		// An unrouted path answers with a failure that names the path; the slash is escaped as \/
		// in the JSON.
		assertEquals("{\"success\":\"false\",\"errorCode\":\"fail\",\"message\":\"未注册URL \\/other的服务类型\",\"stack\":\"\"}",
				call("GET", base + "/other", null));
	}
}
