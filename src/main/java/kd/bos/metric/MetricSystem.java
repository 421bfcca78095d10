package kd.bos.metric;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

import kd.bos.metric.core.TimerWrapper;

/**
 * One registry per process. Every metric is also published over JMX as
 * "kd.metrics:name=&lt;metric name&gt;", where the HA server manager reads the active request counters.
 */
public class MetricSystem {
	private static final String JMX_DOMAIN = "kd.metrics";
	private static final MetricRegistry registry = new MetricRegistry();

	static {
		JmxReporter.forRegistry(registry).inDomain(JMX_DOMAIN)
				.createsObjectNamesWith((type, domain, name) -> objectName(domain, name)).build().start();
	}

	/**
	 * A name that is not a plain ObjectName value (e.g. holds ':' or '*') is quoted.
	 */
	private static ObjectName objectName(String domain, String name) {
		try {
			ObjectName objectName = new ObjectName(domain, "name", name);
			return objectName.isPattern() ? new ObjectName(domain, "name", ObjectName.quote(name)) : objectName;
		} catch (MalformedObjectNameException e) {
			try {
				return new ObjectName(domain, "name", ObjectName.quote(name));
			} catch (MalformedObjectNameException e1) {
				throw new IllegalArgumentException(e1);
			}
		}
	}

	/**
	 * The registry itself, for a reporter that reads every metric (the HA watch's).
	 */
	public static MetricRegistry getRegistry() {
		return registry;
	}

	public static Timer timer(String name) {
		return new TimerWrapper(registry.timer(name));
	}

	public static Meter meter(String name) {
		return new Meter(registry.meter(name));
	}

	public static Counter counter(String name) {
		return new Counter(registry.counter(name));
	}

	/**
	 * A gauge registered again under the same name replaces the earlier one.
	 */
	public static void registerGauge(String name, Gauge<?> gauge) {
		registry.remove(name);
		registry.register(name, (com.codahale.metrics.Gauge<Object>) gauge::getValue);
	}
}
