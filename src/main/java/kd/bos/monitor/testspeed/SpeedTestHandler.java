/*
 * Serves an HTML page of speed test results, running the tests on each request and writing one
 * table row per result. The time column shows the raw value, so the -1 and 0 codes that the footer
 * explains appear as plain numbers.
 */
package kd.bos.monitor.testspeed;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Runs the speed tests (Redis, ZooKeeper, KSQL connections) and lists their times.
 */
public class SpeedTestHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// The tests run synchronously inside the request, so nothing is written until all of them
		// have returned.
		List<TestResultInfo> results = SpeedTestExecuter.test();
		StringBuilder html = new StringBuilder(1024);
		html.append("<head><meta charset='utf-8'/><title>SpeedTest</title></head>");
		html.append("<h1>SpeedTest</h1>");
		html.append("<table border=1><tr><th>name</th><th>test</th><th>time(ms)</th></tr>");
		for (TestResultInfo result : results) {
			html.append("<tr><td>").append(escapeHtml(result.getName())).append("</td><td>")
					.append(escapeHtml(result.getDes())).append("</td><td>").append(result.getTimestap())
					.append("</td></tr>");
		}
		html.append("</table>");
		html.append("<br/>-1: not finished in 6 seconds, 0: failed");
		writeHtml(html.toString(), exchange);
	}

	/**
	 * Escapes &, < and > for text in table cells, with & replaced first so the entities added
	 * later are not escaped again. For example, "a<b" becomes "a&lt;b", and null becomes an empty
	 * cell.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
