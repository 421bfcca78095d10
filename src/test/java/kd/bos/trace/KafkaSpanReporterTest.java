/*
 * Sets tracing system properties to sample every span and report through Kafka to a topic unique
 * to this run. It then closes one traced span and reads the topic from the earliest offset until a
 * record holds that trace id and the span name, failing after 30 s.
 */
package kd.bos.trace;

import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.Test;

/**
 * With trace.reporter.type=zipkin-kafka, the span of a traced call reaches the topic of the broker that
 * bin/kafka starts.
 */
public class KafkaSpanReporterTest {

	@Test
	public void spanReachesKafkaTopic() throws Exception {
		// A random suffix keeps records from earlier runs out of the topic. The same string serves
		// as the group id at 351, so the consumer group is new and starts from the earliest
		// offset.
		String topic = "kd-test-007-zipkin-" + UUID.randomUUID();
		System.setProperty("trace.enable", "true");
		System.setProperty("trace.sampler.type", "percent");
		System.setProperty("trace.sampler.percent", "100");
		System.setProperty("trace.reporter.type", "zipkin-kafka");
		System.setProperty("trace.reporter.zipkin.kafka.url", "127.0.0.1:9092");
		System.setProperty("trace.reporter.zipkin.kafka.topic", topic);
		String traceId;
		// try-with-resources closes the span before the consumer starts reading.
		try (TraceSpan span = Tracer.create("test", "kafkaCall")) {
			traceId = span.getInnerSpan().traceIdString();
		}
		Properties props = new Properties();
		props.put("bootstrap.servers", "127.0.0.1:9092");
		props.put("group.id", topic);
		props.put("auto.offset.reset", "earliest");
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
			consumer.subscribe(Collections.singletonList(topic));
			long end = System.currentTimeMillis() + 30000;
			while (true) {
				// The deadline is checked on every pass, so a span that never arrives fails the
				// test instead of looping forever.
				assertTrue("no span on " + topic + " in 30 s", System.currentTimeMillis() < end);
				for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
					// The span was created as "kafkaCall" but is matched as "kafkacall", the
					// lower-cased form in the reported JSON.
					if (r.value().contains("\"traceId\":\"" + traceId + "\"") && r.value().contains("\"name\":\"kafkacall\"")) {
						return;
					}
				}
			}
		}
	}
}
