/*
 * Checks the monitor node's RabbitMQ pages against a real broker. A temporary queue is declared
 * and filled over AMQP, and the monitor's JSON endpoints are read back for that queue. A purge
 * made through the monitor is then confirmed on the broker directly. The node is started once per
 * class, and the queue is deleted whatever the outcome.
 */
package kd.bos.monitor.mq.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.lang.management.ManagementFactory;

import kd.bos.monitor.MonitorTestNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RabbitMQ pages over the management API of mq.server's host (port monitor.rabbit.port,
 * 15672): vhosts, nodes, queues, a queue's detail and purging it.
 */
public class RabbitmqPagesTest {

	private static final String QUEUE = "monitor-test-" + ManagementFactory.getRuntimeMXBean().getName().replaceAll("[^0-9A-Za-z]", "-");

	@BeforeClass
	public static void setUp() throws Exception {
		MonitorTestNode.start();
	}

	/**
	 * Drops the first line of a monitor answer, which these tests treat as the status line
	 * ("200\n..."); with no newline indexOf gives -1 and the whole answer is returned.
	 */
	private static String body(String answer) {
		return answer.substring(answer.indexOf('\n') + 1);
	}

	@Test
	public void queuePagesAndPurge() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		try (Connection con = factory.newConnection(); Channel channel = con.createChannel()) {
			// Non-durable, non-exclusive and not auto-deleted, so the queue stays on the broker
			// until the finally block deletes it.
			channel.queueDeclare(QUEUE, false, false, false, null);
			try {
				for (int i = 0; i < 3; i++) {
					// The default exchange "" routes by queue name, so all three messages land in
					// QUEUE.
					channel.basicPublish("", QUEUE, MessageProperties.TEXT_PLAIN, ("m" + i).getBytes("UTF-8"));
				}
				// The RabbitMQ index page must carry its title with the node's cluster name in
				// parentheses.
				assertTrue(MonitorTestNode.get("/monitor/rabbit/").contains("MQ监控(" + MonitorTestNode.CLUSTER + ")"));
				JSONArray vhosts = JSON.parseArray(body(MonitorTestNode.get("/monitor/rabbitmqMgr?action=vhosts")));
				assertEquals("/", vhosts.getJSONObject(0).getString("name"));
				JSONArray nodes = JSON.parseArray(body(MonitorTestNode.get("/monitor/rabbitmqMgr?action=nodes")));
				assertTrue(nodes.getJSONObject(0).getBooleanValue("running"));

				// the management API's stats lag a few seconds behind
				JSONObject detail = null;
				// Polls at most 60 times, 250 ms apart (about 15 s), until the detail reports a
				// total of "3"; detail is never null afterwards because the first pass always
				// runs.
				for (int i = 0; i < 60 && (detail == null || !"3".equals(detail.getString("total"))); i++) {
					Thread.sleep(250);
					// %252F decodes once to %2F, the percent-encoded name of the "/" vhost.
					detail = JSON.parseObject(body(MonitorTestNode.get("/monitor/rabbitmqMgr?action=queueDetail&vhost=%252F&queue=" + QUEUE)));
				}
				assertEquals(detail.toJSONString(), "3", detail.getString("total"));
				JSONObject queues = JSON.parseObject(body(MonitorTestNode.get("/monitor/rabbitmqMgr?action=queues&vhost=%252F&name=" + QUEUE)));
				assertEquals(QUEUE, queues.getJSONArray("items").getJSONObject(0).getString("name"));
				assertTrue(body(MonitorTestNode.get("/monitor/rabbitmqMgr?action=allqueues")).contains("\"name\":\"" + QUEUE + "\""));

				// The purge answer is not checked; its effect is read straight from the broker
				// below.
				MonitorTestNode.get("/monitor/rabbitmqMgr?action=purge&vhost=%252F&queue=" + QUEUE);
				assertEquals(0, channel.messageCount(QUEUE));
			} finally {
				channel.queueDelete(QUEUE);
			}
		}
	}
}
