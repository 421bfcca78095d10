/*
 * Carries the URL string of an HTTP cloud metric server.
 */
package kd.bos.metric.reporter.cloudmetric;

public class HttpProtocol implements CloudMetricProtocol {
	public final String url;

	public HttpProtocol(String url) {
		this.url = url;
	}
}
