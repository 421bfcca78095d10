/*
 * Serves an HTML page listing every distributed lock, sorted by path, with links to force-unlock
 * or force-clear each one. A link carries the lock path Base64-encoded in the unlock or clearlock
 * parameter and goes through /monitor/proxy. handle0 decodes the parameters, and dlock performs
 * the action while rendering the matching row, so the result appears in place.
 */
package kd.bos.monitor.dlock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

public class DLockHandler extends AbstractHttpHandler {

	private AtomicInteger seq = new AtomicInteger();

	private String buildURL(String url) {

		String proxyurl = URLEncoder.encode(url);
		return "/monitor/proxy?url=" + proxyurl;
	}

	/**
	 * Base64 of the UTF-8 bytes keeps lock paths with slashes or other reserved characters intact
	 * inside a query value; e.g. "a/b" becomes "YS9i", which decode turns back into "a/b".
	 */
	private String encode(String v) {
		try {
			return Base64.getEncoder().encodeToString(v.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return v;
		}
	}

	private String decode(String v) {
		try {
			return new String(Base64.getDecoder().decode(v), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return v;
		}
	}

	// Escapes request-supplied text before it is written into the page
	private String escapeHtml(String v) {
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {

		String baseUrl = "http:/" + exchange.getLocalAddress() + "/monitor/dlock";
		Map<String, String> params = getParams(exchange, false);
		// A missing parameter defaults to "", which decodes to an empty string, so the length
		// checks below stay false.
		String unlockPath = decode(getParam(params, "unlock", ""));
		String clearlockPath = decode(getParam(params, "clearlock", ""));

		StringBuilder html = new StringBuilder(2048);
		html.append("<head><meta charset='utf-8'/><title>DLock</title></hread>");
		html.append("<h1>DLock</h1>");
		html.append("No." + seq.incrementAndGet());
		// A new formatter per request avoids sharing a SimpleDateFormat across server threads.
		html.append("&nbsp;&nbsp;" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		String refreshURL = buildURL(baseUrl);
		html.append("<br/>url=" + baseUrl);
		html.append("&nbsp;&nbsp;<a href='" + refreshURL + "'>refresh</a>");
		html.append("<hr>");
		if (unlockPath.length() > 0) {
			html.append("unlock=" + escapeHtml(unlockPath) + "<br/>");
		}
		if (clearlockPath.length() > 0) {
			html.append("clearlock=" + escapeHtml(clearlockPath) + "<br/>");
		}
		html.append("<pre>");
		html.append(dlock(baseUrl, unlockPath, clearlockPath));
		html.append("</pre>");
		html.append("</form>");
		writeHtml(html.toString(), exchange);
	}

	private String dlock(String baseUrl, String unlockPath, String clearlockPath) {
		StringBuilder sb = new StringBuilder();
		// Copying into a TreeMap orders the rows by path.
		Map<String, DLockInfo> map = new TreeMap<>(DLock.getAllLockInfo());
		sb.append("count=" + map.size() + "<br/><br/>");
		int i = 0;
		for (String path : map.keySet()) {
			i++;
			DLockInfo di = map.get(path);
			sb.append(i);
			sb.append("&nbsp;&nbsp;");
			sb.append(di);
			sb.append("&nbsp;&nbsp;");

			// The action runs while listing, so the lock info printed just before it is the state
			// read before the unlock or clear.
			if (path.equals(unlockPath)) {
				DLock.forceUnlock(new String[] { path });
				sb.append("<font color='red'>unlocked</font>");
				// If the lock is still present after a forced unlock, a clearlock link is offered
				// as the next step.
				if (DLock.getLockInfo(path) != null) {
					sb.append("&nbsp;");
					sb.append(createClearLockTag(baseUrl, path));
				}
			} else if (path.equals(clearlockPath)) {
				DLock.forceClear(new String[] { path });
				sb.append("<font color='red'>cleared</font>");
			} else {
				// Rows not targeted by this request get both action links.
				sb.append(createUnLockTag(baseUrl, path));
				sb.append("&nbsp;");
				sb.append(createClearLockTag(baseUrl, path));
			}
			sb.append("<br/>");

		}
		return sb.toString();
	}

	private String createUnLockTag(String baseUrl, String path) {
		String url = buildURL(baseUrl + "?unlock=" + encode(path));
		return "<a href='" + url + "'>unlock</a>";
	}

	private String createClearLockTag(String baseUrl, String path) {
		String url = buildURL(baseUrl + "?clearlock=" + encode(path));
		return "<a href='" + url + "'>clearlock</a>";
	}

	private String getParam(Map<String, String> params, String key, String def) {
		String value = params.get(key);
		if (value == null) {
			return def;
		}
		return value;
	}
}
