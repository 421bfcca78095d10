package kd.bos.metric.reporter.cloudmetric.serialization.line;

import java.util.TreeMap;

/**
* Store fields in InfluxDB lines and sort them by key in the ascending alphabetical order
*/
public class InfluxDBSortedMap extends TreeMap<String, String> {
	/**
	 * Fixed serial version keeps serialized maps readable after compatible changes to this class.
	 */
	private static final long serialVersionUID = -7218529992523196655L;
}
