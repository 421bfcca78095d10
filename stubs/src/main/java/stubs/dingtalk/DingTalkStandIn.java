package stubs.dingtalk;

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
 * Stand-in for the DingTalk open API that DDUtils calls (no DingTalk service is reachable here):
 * {@code /gettoken?appkey=&appsecret=} hands out an access token for the one app it knows,
 * {@code /user/getuserinfo?access_token=&code=} turns a code issued by {@link #issueCode} into the user id,
 * {@code /user/get?access_token=&userid=} answers that user's mobile. Errors answer a non-zero errcode.
 * Point the code at it with the setting {@code dingtalk.host=http://127.0.0.1:port}.
 * Run: {@code java -cp <classpath> stubs.dingtalk.DingTalkStandIn 9401 appkey appsecret}; there
 * {@code /code?userid=&mobile=} issues a user's one-time code as {@link #issueCode} does.
 */
public class DingTalkStandIn {
	private final String appKey;
	private final String appSecret;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> mobiles = new ConcurrentHashMap<>();
	private HttpServer server;

	public DingTalkStandIn(String appKey, String appSecret) {
		this.appKey = appKey;
		this.appSecret = appSecret;
	}

	public static void main(String[] args) throws IOException {
		DingTalkStandIn standIn = new DingTalkStandIn(args[1], args[2]);
		standIn.start(Integer.parseInt(args[0]));
		standIn.server.createContext("/code", standIn::handle);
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

	/** A one-time code the app client would receive for this user. */
	public String issueCode(String userId, String mobile) {
		String code = UUID.randomUUID().toString();
		codes.put(code, userId);
		mobiles.put(userId, mobile);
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
		String token = query.get("access_token");
		if (path.equals("/gettoken") && appKey.equals(query.get("appkey")) && appSecret.equals(query.get("appsecret"))) {
			String issued = UUID.randomUUID().toString();
			tokens.put(issued, appKey);
			answer.put("access_token", issued);
		} else if (path.equals("/user/getuserinfo") && token != null && tokens.containsKey(token) && codes.containsKey(query.get("code"))) {
			answer.put("userid", codes.remove(query.get("code")));
		} else if (path.equals("/user/get") && token != null && tokens.containsKey(token) && mobiles.containsKey(query.get("userid"))) {
			answer.put("userid", query.get("userid"));
			answer.put("mobile", mobiles.get(query.get("userid")));
		} else if (path.equals("/code") && query.get("userid") != null) {
			answer.put("code", issueCode(query.get("userid"), query.get("mobile")));
		} else {
			answer.put("errcode", "40014");
			answer.put("errmsg", "invalid request");
		}
		answer.putIfAbsent("errcode", "0");
		answer.putIfAbsent("errmsg", "ok");
		byte[] out = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}
}
