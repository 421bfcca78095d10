package kd.bos.logging.logback.kafka;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

/**
 * Sends each event, laid out by the layout (the formatted message without one), to a Kafka topic.
 * Named in the log.config XML with bootstrapServers and topic.
 */
public class KafkaAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

	private String bootstrapServers;
	private String topic;
	private Layout<ILoggingEvent> layout;
	private Producer<String, String> producer;

	public void setBootstrapServers(String bootstrapServers) {
		this.bootstrapServers = bootstrapServers;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setLayout(Layout<ILoggingEvent> layout) {
		this.layout = layout;
	}

	@Override
	public void start() {
		if (bootstrapServers == null || topic == null) {
			addError("bootstrapServers and topic must be set for appender " + getName());
			return;
		}
		Properties props = new Properties();
		props.put("bootstrap.servers", bootstrapServers);
		props.put("key.serializer", StringSerializer.class.getName());
		props.put("value.serializer", StringSerializer.class.getName());
		producer = new KafkaProducer<>(props);
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
		if (producer != null) {
			producer.close();
			producer = null;
		}
	}

	@Override
	protected void append(ILoggingEvent event) {
		// The Kafka client's own events would feed back into this appender.
		if (event.getLoggerName().startsWith("org.apache.kafka")) {
			return;
		}
		String value = layout == null ? event.getFormattedMessage() : layout.doLayout(event);
		producer.send(new ProducerRecord<>(topic, event.getLoggerName(), value));
	}

}
