package kd.bos.monitor.postfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.monitor.MonitorTestNode;
import kd.bos.monitor.postfunction.es.ESStatsV5Processor;
import kd.bos.monitor.postfunction.es.ThreadPoolBulkStats;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ES stats post function, started with the monitor server, reads monitor.es.url's
 * _nodes/stats every 10 s into gauges that Jolokia and the elk charts show.
 */
public class ESStatsCollectFuncTest {

	@BeforeClass
	public static void setUp() throws Exception {
		MonitorTestNode.start();
	}

	@Test
	public void bulkPoolStatsBecomeGauges() throws Exception {
		// Indexes one document so the bulk pool's completed count can reach 1, which the loop
		// below waits for.
		MonitorTestNode.call("http://127.0.0.1:" + MonitorTestNode.esPort + "/" + MonitorTestNode.CLUSTER + "-stats/_doc/1", "{\"a\":1}");
		String path = "/monitor/jmxapi/read/kd.metrics:name=kd.metrics.es.threadpool.bulk.completed.127.0.0.1/Value";
		JSONObject answer = null;
		// Up to 100 polls 250 ms apart (about 25 s), going on while there is no answer yet, the
		// read is not status 200, or the value is still below 1.
		for (int i = 0; i < 100 && (answer == null || answer.getIntValue("status") != 200 || answer.getLongValue("value") < 1); i++) {
			Thread.sleep(250);
			String page = MonitorTestNode.get(path);
			answer = JSON.parseObject(page.substring(page.indexOf('\n') + 1));
		}
		assertEquals(answer.toJSONString(), 200, answer.getIntValue("status"));
		assertTrue(answer.toJSONString(), answer.getLongValue("value") >= 1);
		String charts = MonitorTestNode.get("/monitor/elkcharts.json");
		assertTrue(charts, charts.contains("kd.metrics.es.threadpool.bulk.threads.127.0.0.1"));
	}

	@Test
	public void everyNodeOfAClusterIsKeptWithItsLongCounts() {
		// A completed count of 3000000000 is above Integer.MAX_VALUE (2147483647), so the first
		// assertion passes only if the counter is kept as a long; node b shows that the second
		// node is stored beside the first rather than replacing it.
		new ESStatsV5Processor().parse(JSON.parseObject("{\"_nodes\":{\"total\":2,\"successful\":2,\"failed\":0},\"nodes\":{"
				+ "\"a\":{\"ip\":\"10.0.0.1\",\"thread_pool\":{\"bulk\":{\"threads\":1,\"queue\":0,\"active\":0,\"rejected\":0,\"completed\":3000000000}}},"
				+ "\"b\":{\"ip\":\"10.0.0.2\",\"thread_pool\":{\"bulk\":{\"threads\":1,\"queue\":0,\"active\":0,\"rejected\":0,\"completed\":5}}}}}"));
		assertEquals(3000000000L, ThreadPoolBulkStats.getPools().get("10.0.0.1").get("completed"));
		assertEquals(5L, ThreadPoolBulkStats.getPools().get("10.0.0.2").get("completed"));
	}
}
