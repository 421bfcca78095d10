package stubs.sso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a tenant's own sign-in service (a third-party SSO server; none is reachable here), used through
 * {@link ThirdSSOStandInHandler}: {@code /login?service=&username=&password=} signs in a user added with
 * {@link #addUser} and redirects to the service address with a one-time {@code ticket}; a wrong name or password
 * answers 401. {@code /validate?ticket=} answers {@code {"user":name}} once, else {@code {"error":...}}.
 * Point the plugin at it with the setting {@code sso.host=http://127.0.0.1:port}.
 * Run: {@code java -cp <classpath> stubs.sso.ThirdSSOStandIn 9300 user=password ...}.
 */
public class ThirdSSOStandIn {
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, String> tickets = new ConcurrentHashMap<>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		ThirdSSOStandIn standIn = new ThirdSSOStandIn();
		for (int i = 1; i < args.length; i++) {
			standIn.addUser(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		standIn.start(Integer.parseInt(args[0]));
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void addUser(String userName, String password) {
		passwords.put(userName, password);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		String path = ex.getRequestURI().getPath();
		String user = query.get("username");
		if (path.equals("/login") && query.get("service") != null && user != null
				&& query.get("password") != null && query.get("password").equals(passwords.get(user))) {
			String ticket = UUID.randomUUID().toString();
			tickets.put(ticket, user);
			String service = query.get("service");
			ex.getResponseHeaders().set("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
			ex.sendResponseHeaders(302, -1);
			ex.close();
			return;
		}
		Map<String, String> answer = new HashMap<>();
		int status = 200;
		if (path.equals("/validate") && query.get("ticket") != null && tickets.containsKey(query.get("ticket"))) {
			answer.put("user", tickets.remove(query.get("ticket")));
		} else if (path.equals("/validate")) {
			answer.put("error", "invalid ticket");
		} else {
			status = 401;
			answer.put("error", "sign-in refused");
		}
		byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s, "UTF-8");
	}
}
