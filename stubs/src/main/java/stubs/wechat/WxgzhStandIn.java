package stubs.wechat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the WeChat official-account web sign-in that WxgzhUtils calls (no WeChat service is reachable
 * here): {@code /sns/oauth2/access_token?appid=&secret=&code=&grant_type=authorization_code} turns a code issued by
 * {@link #issueCode} into an access token and the follower's openid. Success carries no errcode; errors answer one.
 * Point the code at it with the setting {@code wxgzh.host=http://127.0.0.1:port}.
 * Run: {@code java -cp <classpath> stubs.wechat.WxgzhStandIn 9403 appid secret}; there
 * {@code /code?openid=} issues a follower's one-time code as {@link #issueCode} does.
 */
public class WxgzhStandIn {
	private final String appId;
	private final String secret;
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private HttpServer server;

	public WxgzhStandIn(String appId, String secret) {
		this.appId = appId;
		this.secret = secret;
	}

	public static void main(String[] args) throws IOException {
		WxgzhStandIn standIn = new WxgzhStandIn(args[1], args[2]);
		standIn.start(Integer.parseInt(args[0]));
		standIn.server.createContext("/code", standIn::handle);
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sns/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A one-time code the follower's browser would bring back from the sign-in page. */
	public String issueCode(String openid) {
		String code = UUID.randomUUID().toString();
		codes.put(code, openid);
		return code;
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
		}
		Map<String, String> answer = new HashMap<>();
		String path = ex.getRequestURI().getPath();
		if (path.equals("/sns/oauth2/access_token") && appId.equals(query.get("appid")) && secret.equals(query.get("secret"))
				&& codes.containsKey(query.get("code"))) {
			answer.put("access_token", UUID.randomUUID().toString());
			answer.put("expires_in", "7200");
			answer.put("openid", codes.remove(query.get("code")));
		} else if (path.equals("/code") && query.get("openid") != null) {
			answer.put("code", issueCode(query.get("openid")));
		} else {
			answer.put("errcode", "40029");
			answer.put("errmsg", "invalid code");
		}
		byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
}
