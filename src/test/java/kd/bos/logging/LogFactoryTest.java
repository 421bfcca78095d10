/*
 * Tests LogFactory against a log.config held in a ZkTestConfig store. The tests install a file
 * appender first, then a Kafka appender, and then a file appender again. Each switch writes a new
 * log.config and then keeps logging until the output shows that the change took. setUp installs
 * the configuration and makes it global before any Log is made. The tests share the static store
 * and temp directory. tearDown closes the store and deletes the log files.
 */
package kd.bos.logging;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import kd.bos.config.client.ZkTestConfig;
import kd.bos.context.RequestContext;

/**
 * Name order matters: the file test must run first, because it expects first.log to begin with its
 * own line.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogFactoryTest {

	private static ZkTestConfig zk;
	private static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		dir = Files.createTempDirectory("kd-test-002-logging").toFile();
		zk = new ZkTestConfig("/kd-test-002-logging", "c1");
		zk.put("config/common/prop/log.config", logConfig("first.log"));
		zk.put("config/app1/prop/test.002.app", "a");
		// The store is made global before any test asks LogFactory for a Log.
		zk.useAsGlobal("app1");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		zk.close();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/**
	 * A logback config with one FileAppender into dir. The pattern writes the level, the caller's
	 * method and line, then the message, as in "INFO someMethod:N hello".
	 */
	private static String logConfig(String file) {
		return "<configuration><appender name=\"FILE\" class=\"ch.qos.logback.core.FileAppender\">"
				+ "<file>" + new File(dir, file).getPath() + "</file>"
				+ "<encoder><pattern>%level %M:%L %msg%n</pattern></encoder></appender>"
				+ "<root level=\"INFO\"><appender-ref ref=\"FILE\"/></root></configuration>";
	}

	private static String read(String file) throws Exception {
		File f = new File(dir, file);
		// A missing file reads as empty, so a polling loop can check it before the appender has
		// made the file.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	@Test
	public void logsThroughLogConfigAndReloadsOnChange() throws Exception {
		Log log = LogFactory.getLog(LogFactoryTest.class);
		log.info("hello");
		log.debug("below the level");
		// the caller is the test, not the Log wrapper
		assertTrue(read("first.log"), read("first.log").startsWith("INFO logsThroughLogConfigAndReloadsOnChange:"));
		assertTrue(read("first.log").contains(" hello"));
		assertTrue(!read("first.log").contains("below the level"));

		zk.put("config/common/prop/log.config", logConfig("second.log"));
		// The reload happens out of step with this thread, so the test logs again every 50 ms
		// until a line reaches second.log or 10 s pass.
		long end = System.currentTimeMillis() + 10000;
		while (!read("second.log").contains("after change")) {
			assertTrue("log.config change not applied in 10 s", System.currentTimeMillis() < end);
			log.info("after change");
			Thread.sleep(50);
		}
	}

	/**
	 * The Kafka appender named in log.config sends INFO events with the request context's trace id
	 * to the topic of the broker that bin/kafka starts, until a changed log.config drops it.
	 */
	@Test
	public void logsToKafkaTopicUntilDropped() throws Exception {
		// A fresh topic and consumer group on each run, so no records from earlier runs are read.
		String topic = "kd-test-002-log-" + UUID.randomUUID();
		zk.put("config/common/prop/log.config", "<configuration><appender name=\"KAFKA\" class=\"kd.bos.logging.console.slf4j.logback.KafkaAppender\">"
				+ "<bootstrapServers>127.0.0.1:9092</bootstrapServers><topic>" + topic + "</topic>"
				+ "<layout class=\"ch.qos.logback.classic.PatternLayout\"><pattern>%level %msg</pattern></layout></appender>"
				+ "<root level=\"INFO\"><appender-ref ref=\"KAFKA\"/></root></configuration>");
		RequestContext rc = RequestContext.create();
		rc.setTraceId("trace-s4-kafka");
		// Sets the context on this thread, so events logged here carry the trace id that the check
		// below looks for.
		RequestContext.copyAndSet(rc);
		Log log = LogFactory.getLog(LogFactoryTest.class);
		Properties props = new Properties();
		props.put("bootstrap.servers", "127.0.0.1:9092");
		props.put("group.id", topic);
		// With earliest, the new group reads from the start of the topic, so lines sent before the
		// first poll still count.
		props.put("auto.offset.reset", "earliest");
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
			consumer.subscribe(Collections.singletonList(topic));
			List<String> got = new ArrayList<>();
			long end = System.currentTimeMillis() + 30000;
			while (got.stream().noneMatch(v -> v.contains("to kafka"))) {
				assertTrue("no log line on " + topic + " in 30 s", System.currentTimeMillis() < end);
				// The debug line is sent on every round too; the allMatch below shows that none of
				// it reached the topic.
				log.debug("below the level");
				log.info("to kafka");
				for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
					got.add(r.value());
				}
			}
			assertTrue(got.toString(), got.stream().allMatch(v -> v.startsWith("INFO ") && v.contains("traceId=trace-s4-kafka")));

			zk.put("config/common/prop/log.config", logConfig("third.log"));
			while (!read("third.log").contains("dropping")) {
				// The deadline is the shared one plus 10 s, because the Kafka wait may already
				// have used part of it.
				assertTrue("log.config change not applied in 10 s", System.currentTimeMillis() < end + 10000);
				log.info("dropping");
				Thread.sleep(50);
			}
			log.info("after drop");
			// One more 2 s poll collects anything sent after the switch; if after drop is absent,
			// the Kafka appender was removed.
			consumer.poll(Duration.ofSeconds(2)).forEach(r -> got.add(r.value()));
			assertTrue(got.toString(), got.stream().noneMatch(v -> v.contains("after drop")));
		}
	}

}
