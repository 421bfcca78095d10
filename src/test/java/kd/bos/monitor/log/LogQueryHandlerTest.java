package kd.bos.monitor.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.monitor.MonitorTestNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /monitor/logquery searches the cluster's log index of Elasticsearch (the stand-in) by
 * fields, keyword and time; a result too large to list becomes a file behind /monitor/download.
 */
public class LogQueryHandlerTest {

	private static final String INDEX = MonitorTestNode.CLUSTER + "-log-test";

	@BeforeClass
	public static void setUp() throws Exception {
		MonitorTestNode.start();
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String recent = utc.format(new Date(System.currentTimeMillis() - 60000));
		// recent is one minute old and old is three hours old, both as UTC timestamps.
		String old = utc.format(new Date(System.currentTimeMillis() - 3 * 3600000));
		index("1", log("mservice", "trace-1", "order 42 failed", recent));
		index("2", log("mservice", "trace-2", "order 43 saved", recent));
		index("3", log("web", "trace-3", "order 44 failed", recent));
		index("4", log("mservice", "trace-4", "order 45 failed", old));
	}

	/**
	 * Values go into the JSON unescaped, so they must hold no quote or backslash.
	 */
	private static String log(String appName, String traceId, String message, String time) {
		return "{\"appName\":\"" + appName + "\",\"instanceId\":\"node-1\",\"level\":\"ERROR\",\"className\":\"kd.test.Order\","
				+ "\"methodName\":\"save\",\"line\":\"12\",\"message\":\"" + message + "\",\"time\":\"" + time
				+ "\",\"@timestamp\":\"" + time + "\",\"logtags\":{\"traceId\":\"" + traceId + "\",\"userName\":\"u1\"}}";
	}

	private static void index(String id, String doc) throws Exception {
		// A non-null body makes call POST the document to the index under the given id.
		MonitorTestNode.call("http://127.0.0.1:" + MonitorTestNode.esPort + "/" + INDEX + "/_doc/" + id, doc);
	}

	@Test
	public void searchesByAppKeywordAndTime() throws Exception {
		String page = MonitorTestNode.get("/monitor/logquery?appName=mservice&keyword=failed&timeRangeMinutes=60");
		// Only document 1 passes all three filters: 2 lacks failed, 3 is app web and 4 is older
		// than 60 minutes; 共1条 reads as one in total.
		assertTrue(page, page.contains("共1条"));
		assertTrue(page, page.contains("order 42 failed"));
		assertTrue(page, page.contains("trace-1"));
		assertFalse(page, page.contains("order 43"));
		assertFalse(page, page.contains("order 44"));
		assertFalse(page, page.contains("order 45"));

		// This query shifts the end two hours back and spans 120 minutes, a window that holds the
		// three-hour-old document 4.
		page = MonitorTestNode.get("/monitor/logquery?traceId=trace-4&timeEndHourOffSet=2&timeRangeMinutes=120");
		assertTrue(page, page.contains("order 45 failed"));
	}

	@Test
	public void formOnlyWithoutParameters() throws Exception {
		String page = MonitorTestNode.get("/monitor/logquery");
		assertTrue(page, page.contains("<div class='empty'></div>"));
		// order 4 begins all four messages, so its absence shows no result was listed.
		assertFalse(page, page.contains("order 4"));
	}

	@Test
	public void largeResultIsDownloaded() throws Exception {
		StringBuilder filler = new StringBuilder();
		for (int i = 0; i < 10000; i++) {
			filler.append('x');
		}
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String recent = utc.format(new Date(System.currentTimeMillis() - 60000));
		// 220 messages of over 10,000 characters each make a result too large to list, so the page
		// offers a download link instead.
		for (int i = 0; i < 220; i++) {
			index("big-" + i, log("bulkapp", "big-trace", "bulk " + i + " " + filler, recent));
		}
		String page = MonitorTestNode.get("/monitor/logquery?appName=bulkapp&keyword=bulk&size=5000");
		int at = page.indexOf("<a href='");
		assertTrue(page, page.contains("请下载日志查看") && at > 0);
		// at + 9 skips the nine characters of <a href=' and the link ends at the next single
		// quote.
		String link = page.substring(at + 9, page.indexOf('\'', at + 9));
		assertTrue(link, link.startsWith("/monitor/download?"));
		String file = MonitorTestNode.get(link);
		assertTrue(file.substring(0, 200), file.startsWith("200\n"));
		assertTrue(file.contains("[ERROR][bulkapp][traceId=big-trace]"));
		assertTrue(file.contains("bulk 219 "));
	}
}
