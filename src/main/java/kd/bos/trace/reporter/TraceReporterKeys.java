/*
 * Property names and type values read by InnerSpanReporterFactory, where each key gains a ".debug"
 * suffix when the debug flag is set.
 */
package kd.bos.trace.reporter;

public class TraceReporterKeys {

    public static final String KEY_REPORTER_DEBUG = "trace.reporter.debug";
    public static final String KEY_REPORTER_TYPE = "trace.reporter.type";
    /**
     * This is the default type when the type property is unset.
     */
    public static final String REPORTER_ZIPKIN = "zipkin";
    public static final String REPORTER_ZIPKIN_KAFKA = "zipkin-kafka";

    public static final String KEY_REPORTER_ZIPKIN_URL = "trace.reporter.zipkin.url";
    public static final String KEY_REPORTER_ZIPKIN_KAFKA_URL = "trace.reporter.zipkin.kafka.url";
    public static final String KEY_REPORTER_ZIPKIN_KAFKA_TOPIC = "trace.reporter.zipkin.kafka.topic";

}
