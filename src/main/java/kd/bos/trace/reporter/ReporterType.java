/*
 * Names the two Zipkin transports, HTTP URL and Kafka.
 */
package kd.bos.trace.reporter;

public enum ReporterType {
    ZIPKIN_URL,
    ZIPKIN_KAFKA
}
