/*
 * Registers the HA monitor HTTP handlers on start. When the "ha.watch.monitor" system property
 * enables it, start also runs the watch server and a scheduled reporter that pushes MetricSystem
 * registry metrics to the watch. isStarted becomes true only inside the watch-enabled branch, so
 * stop acts only after such a start. Stop reverses the start order, stopping the reporter before
 * the watch server.
 */
package kd.bos.ha;

import java.io.StringReader;
import java.util.Properties;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;

import kd.bos.framework.lifecycle.Service;
import kd.bos.ha.http.service.HAHttpRegisty;
import kd.bos.ha.watch.reporter.HaWatchSender;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.ha.watch.util.CommonUtil;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.reporter.cloudmetric.measurements.Measure;

public class HAService implements Service {
	private static final String ConfigKey_Monitor = "ha.watch.monitor";
	/**
	 * Volatile so that isStarted() called from another thread sees the value last written by start
	 * or stop.
	 */
	private volatile boolean isStarted = false;
	/**
	 * Created only in the watch-enabled branch of start, which is also the only branch in which
	 * stop uses it.
	 */
	private ScheduledReporter watchReporter;

	public String getName() {
		return "HAService";
	}

	public boolean isStarted() {
		return this.isStarted;
	}

	public void start() {
		if (this.isStarted) {
			return;
		}
		HAHttpRegisty.register();
		if (this.getWatchEnabled()) {
			WatchServer.getInstance().start();
			this.watchReporter = newWatchReporter();
			// The Dropwizard ScheduledReporter waits one full period before its first report, so
			// the first metrics arrive about 10 seconds after start.
			this.watchReporter.start(10, TimeUnit.SECONDS);
			this.isStarted = true;
			CommonUtil.DebugLog("HaWatchService Start");
		}
	}

	public void stop() {
		if (!this.isStarted) {
			return;
		}
		if (this.getWatchEnabled()) {
			this.watchReporter.stop();
			WatchServer.getInstance().stop();
			this.isStarted = false;
			CommonUtil.DebugLog("HaWatchService Stop");
		}
	}

	/**
	 * Every 10 s (the watch's shortest period) the node's MetricSystem metrics go to the watch as measures
	 * of category "kd.metrics" (their JMX domain) named by their registry name: a gauge's value and a
	 * counter's count under the name itself, a meter's and a timer's under name.Count and
	 * name.OneMinuteRate (per second), a timer's mean duration under name.Mean (ms).
	 */
	private static ScheduledReporter newWatchReporter() {
		HaWatchSender sender = new HaWatchSender();
		return new ScheduledReporter(MetricSystem.getRegistry(), "ha-watch", MetricFilter.ALL, TimeUnit.SECONDS,
				TimeUnit.MILLISECONDS) {
			@Override
			public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
					SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
				// Gauges whose value is not a Number are dropped by send, and the histograms map
				// is not forwarded at all.
				gauges.forEach((name, gauge) -> send(name, gauge.getValue()));
				counters.forEach((name, counter) -> send(name, counter.getCount()));
				meters.forEach((name, meter) -> {
					send(name + ".Count", meter.getCount());
					send(name + ".OneMinuteRate", convertRate(meter.getOneMinuteRate()));
				});
				timers.forEach((name, timer) -> {
					send(name + ".Count", timer.getCount());
					send(name + ".OneMinuteRate", convertRate(timer.getOneMinuteRate()));
					send(name + ".Mean", convertDuration(timer.getSnapshot().getMean()));
				});
				// Measures queued by the send calls above are pushed out together once per report
				// cycle.
				sender.flush();
			}

			private void send(String name, Object value) {
				if (value instanceof Number) {
					// Each measure is stamped with the time it is queued, and its third argument
					// is left null.
					sender.send(new Measure("kd.metrics", name, null, (Number) value, System.currentTimeMillis()));
				}
			}
		};
	}

	private boolean getWatchEnabled() {
		// The property value is read as Properties text, so "enable=true" gives true, while
		// "enable=yes" or a missing enable key gives false, because parseBoolean accepts only
		// "true" in any case.
		final String config = System.getProperty("ha.watch.monitor");
		try {
			if (config == null) {
				return false;
			}
			final Properties props = new Properties();
			props.load(new StringReader(config));
			return Boolean.parseBoolean(props.getProperty("enable", "false"));
		} catch (Exception ex) {
			CommonUtil.DebugLog("ha.watch.monitor configure error:" + ex.getMessage());
			return false;
		}
	}
}
