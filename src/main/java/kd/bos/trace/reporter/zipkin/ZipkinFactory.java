package kd.bos.trace.reporter.zipkin;

import java.util.List;
import java.util.Map;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.core.Log;
import zipkin2.Endpoint;
import zipkin2.Span;
import zipkin2.codec.Encoding;
import zipkin2.codec.SpanBytesEncoder;
import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.Sender;
import zipkin2.reporter.kafka.KafkaSender;
import zipkin2.reporter.urlconnection.URLConnectionSender;

/**
 * Reporters that send exportable spans to Zipkin in its v1 JSON form, in the background. A span's
 * service is its "service" tag (the trace type), else its process id.
 */
public class ZipkinFactory {
	private static final String UNKNOWN_SERVICE = "unknown";

	/**
	 * url is the span endpoint of the Zipkin server, e.g. http://127.0.0.1:9411/api/v1/spans.
	 */
	public static InnerSpanReporter createHttpReporter(String url) {
		return create(URLConnectionSender.newBuilder().endpoint(url).encoding(Encoding.JSON).build());
	}

	public static InnerSpanReporter createKafkaReporter(String url, String topic) {
		return create(KafkaSender.newBuilder().bootstrapServers(url).topic(topic).encoding(Encoding.JSON).build());
	}

	/**
	 * type names an InnerSpanReporter class with a no-argument constructor; null if it cannot be
	 * made.
	 */
	public static InnerSpanReporter createReporter(String type) {
		try {
			return (InnerSpanReporter) Class.forName(type).newInstance();
		} catch (Exception | LinkageError e) {
			return null;
		}
	}

	private static InnerSpanReporter create(Sender sender) {
		AsyncReporter<Span> reporter = AsyncReporter.builder(sender).build(SpanBytesEncoder.JSON_V1);
		Runtime.getRuntime().addShutdownHook(new Thread(reporter::close, "zipkin-reporter-close"));
		return span -> {
			if (span.isExportable()) {
				reporter.report(convert(span));
			}
		};
	}

	static Span convert(InnerSpan span) {
		Span.Builder builder = Span.newBuilder().traceId(span.getTraceIdHigh(), span.getTraceId()).id(span.getSpanId())
				.name(span.getName()).timestamp(span.getBegin() * 1000L).duration(span.getAccumulatedMicros());
		List<Long> parents = span.getParents();
		if (parents != null && !parents.isEmpty()) {
			builder.parentId(parents.get(0));
		}
		Map<String, String> tags = span.tags();
		String service = tags.get("service");
		if (service == null) {
			service = span.getProcessId() != null ? span.getProcessId() : UNKNOWN_SERVICE;
		}
		builder.localEndpoint(Endpoint.newBuilder().serviceName(service).build());
		for (Map.Entry<String, String> tag : tags.entrySet()) {
			builder.putTag(tag.getKey(), tag.getValue());
		}
		for (Log log : span.logs()) {
			builder.addAnnotation(log.getTimestamp() * 1000L, log.getEvent());
		}
		return builder.build();
	}
}
