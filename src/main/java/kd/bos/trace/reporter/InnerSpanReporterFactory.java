/*
 * Picks and caches one span reporter chosen from JVM system properties. The type property selects
 * HTTP Zipkin, Kafka Zipkin, or a name passed to ZipkinFactory.createReporter. Each path falls
 * back to the no-op reporter when its URL is absent or creation yields null. The first result,
 * even the no-op one, is returned by later calls.
 */
package kd.bos.trace.reporter;

import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.reporter.zipkin.ZipkinFactory;

public class InnerSpanReporterFactory {

    private static InnerSpanReporter noOpReporter = new NoOpInnerSpanReporter();
    private static InnerSpanReporter reporter;


    public static InnerSpanReporter getSpanReporter() {
        if (reporter != null) {
            return reporter;
        }
        // When the debug flag is true, every key read below gets ".debug" appended, so
        // trace.reporter.type becomes trace.reporter.type.debug.
        boolean debug = Boolean.getBoolean(TraceReporterKeys.KEY_REPORTER_DEBUG);
        String type = System.getProperty(TraceReporterKeys.KEY_REPORTER_TYPE + (debug ? ".debug" : ""), TraceReporterKeys.REPORTER_ZIPKIN);
        if (TraceReporterKeys.REPORTER_ZIPKIN.equals(type)) {
            reporter = getHttpReporter(debug);
        } else if (TraceReporterKeys.REPORTER_ZIPKIN_KAFKA.equals(type)) {
            reporter = getKafkaReporter(debug);
        } else if (!"".equals(type)) {
            reporter = getReporter(type);
            if (reporter == null) {
                reporter = noOpReporter;
            }
        } else {
            reporter = noOpReporter;
        }
        return reporter;
    }

    private static InnerSpanReporter getKafkaReporter(boolean debug) {
        String url = System.getProperty(TraceReporterKeys.KEY_REPORTER_ZIPKIN_KAFKA_URL + (debug ? ".debug" : ""));
        if (url == null) {
            return noOpReporter;
        }
        // The topic defaults to zipkin, but the URL has no default.
        String topic = System.getProperty(TraceReporterKeys.KEY_REPORTER_ZIPKIN_KAFKA_TOPIC + (debug ? ".debug" : ""), "zipkin");
        return ZipkinFactory.createKafkaReporter(url, topic);
    }

    private static InnerSpanReporter getHttpReporter(boolean debug) {
        String url = System.getProperty(TraceReporterKeys.KEY_REPORTER_ZIPKIN_URL + (debug ? ".debug" : ""));
        if (url != null) {
            return ZipkinFactory.createHttpReporter(url);
        }
        return noOpReporter;
    }

    private static InnerSpanReporter getReporter(String type) {
        return ZipkinFactory.createReporter(type);
    }

}
