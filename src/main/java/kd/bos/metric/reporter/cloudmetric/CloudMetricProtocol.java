package kd.bos.metric.reporter.cloudmetric;

/**
 * Marker for the transport used to reach the cloud metric server.
 */
public interface CloudMetricProtocol {

}
