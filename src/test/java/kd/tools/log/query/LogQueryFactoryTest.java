/*
 * Starts an Elasticsearch endpoint, points the log query's system properties at it and indexes
 * four javalog documents into today's daily index. Three are a minute old (trace t-42 at ERROR and
 * INFO, and t-7 at ERROR) and one with t-42 is ten days old. The test checks that queryByTraceId
 * returns only recent logs of the trace, filters by level, maps the fields, and gives code 1 when
 * no trace id is passed.
 */
package kd.tools.log.query;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.elasticsearch.ElasticsearchStandIn;

public class LogQueryFactoryTest {
	private static ElasticsearchStandIn es;
	private static String url;

	@BeforeClass
	public static void startEs() throws Exception {
		es = new ElasticsearchStandIn();
		url = "http://127.0.0.1:" + es.start(0) + "/";
		System.setProperty("log.es.url", url);
		// The index prefix. The daily name at 733 appends the local date.
		System.setProperty("log.es.index", "kdtest_java_log-");
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// UTC, so the time matches the literal "Z" in the format.
		ts.setTimeZone(TimeZone.getTimeZone("UTC"));
		String index = "kdtest_java_log-" + day.format(new Date());
		// One minute back keeps these documents well inside any recent window.
		String now = ts.format(new Date(System.currentTimeMillis() - 60000));
		// 10 days is 864,000,000 ms. Document 4 goes into the same index, so its exclusion comes
		// from the timestamp alone.
		String old = ts.format(new Date(System.currentTimeMillis() - 10L * 24 * 3600 * 1000));
		put(index, "1", "{\"@timestamp\":\"" + now + "\",\"type\":\"javalog\",\"level\":\"ERROR\",\"message\":\"boom\",\"logtags\":{\"traceId\":\"t-42\"}}");
		put(index, "2", "{\"@timestamp\":\"" + now + "\",\"type\":\"javalog\",\"level\":\"INFO\",\"message\":\"fine\",\"logtags\":{\"traceId\":\"t-42\"}}");
		put(index, "3", "{\"@timestamp\":\"" + now + "\",\"type\":\"javalog\",\"level\":\"ERROR\",\"message\":\"other\",\"logtags\":{\"traceId\":\"t-7\"}}");
		put(index, "4", "{\"@timestamp\":\"" + old + "\",\"type\":\"javalog\",\"level\":\"ERROR\",\"message\":\"stale\",\"logtags\":{\"traceId\":\"t-42\"}}");
	}

	@AfterClass
	public static void stopEs() {
		es.stop();
	}

	private static void put(String index, String id, String doc) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + index + "/_doc/" + id).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(doc.getBytes(StandardCharsets.UTF_8));
		}
		// 201 is the status for a newly created document.
		assertEquals(201, c.getResponseCode());
	}

	@Test
	public void queryByTraceIdFindsThatTracesLogsOfTheLastWeek() {
		QueryResult all = LogQueryFactory.getLogQuery().queryByTraceId("t-42", null, 10, 0);
		assertEquals(0, all.getCode());
		// Documents 1 and 2: document 3 has another trace id and document 4 is too old.
		assertEquals(2, all.getData().size());
		QueryResult errors = LogQueryFactory.getLogQuery().queryByTraceId("t-42", "ERROR", 10, 0);
		assertEquals(1, errors.getData().size());
		LogObject log = errors.getData().get(0);
		assertEquals("boom", log.getMessage());
		assertEquals("t-42", log.getTraceId());
		// logid is the document id given at 736.
		assertEquals("1", log.getLogid());
		// A null trace id yields code 1 instead of the 0 seen on success.
		assertEquals(1, LogQueryFactory.getLogQuery().queryByTraceId(null, null, 10, 0).getCode());
	}
}
