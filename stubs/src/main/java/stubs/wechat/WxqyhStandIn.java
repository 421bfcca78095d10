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
 * Stand-in for the WeChat Work API that WxqyhUtils calls (no WeChat service is reachable here):
 * {@code /cgi-bin/gettoken?corpid=&corpsecret=} hands out an access token for the one corp it knows,
 * {@code /cgi-bin/user/getuserinfo?access_token=&code=} (answers "UserId") and
 * {@code /cgi-bin/miniprogram/jscode2session?access_token=&js_code=} (answers "userid") turn a code issued by
 * {@link #issueCode} into the member id, {@code /cgi-bin/user/get?access_token=&userid=} answers the member's mobile.
 * Errors answer a non-zero errcode. Point the code at it with the setting {@code wxqyh.host=http://127.0.0.1:port}.
 * Run: {@code java -cp <classpath> stubs.wechat.WxqyhStandIn 9402 corpid corpsecret}; there
 * {@code /code?userid=&mobile=} issues a member's one-time code as {@link #issueCode} does.
 */
public class WxqyhStandIn {
	private final String corpId;
	private final String corpSecret;
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> mobiles = new ConcurrentHashMap<>();
	private HttpServer server;

	public WxqyhStandIn(String corpId, String corpSecret) {
		this.corpId = corpId;
		this.corpSecret = corpSecret;
	}

	public static void main(String[] args) throws IOException {
		WxqyhStandIn standIn = new WxqyhStandIn(args[1], args[2]);
		standIn.start(Integer.parseInt(args[0]));
		standIn.server.createContext("/code", standIn::handle);
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cgi-bin/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A one-time code the WeChat Work client would receive for this member. */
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
		boolean known = token != null && tokens.containsKey(token);
		if (path.equals("/cgi-bin/gettoken") && corpId.equals(query.get("corpid")) && corpSecret.equals(query.get("corpsecret"))) {
			String issued = UUID.randomUUID().toString();
			tokens.put(issued, corpId);
			answer.put("access_token", issued);
			answer.put("expires_in", "7200");
		} else if (path.equals("/cgi-bin/user/getuserinfo") && known && codes.containsKey(query.get("code"))) {
			answer.put("UserId", codes.remove(query.get("code")));
		} else if (path.equals("/cgi-bin/miniprogram/jscode2session") && known && codes.containsKey(query.get("js_code"))) {
			answer.put("userid", codes.remove(query.get("js_code")));
			answer.put("corpid", corpId);
		} else if (path.equals("/cgi-bin/user/get") && known && mobiles.containsKey(query.get("userid"))) {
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
