/*
 * Logback appender that counts log events per level: each event marks the all meter, then the
 * meter for its level. The meters are created in start, after the prefix property is read, so
 * start must run before any append.
 */
package kd.bos.metric.instruments.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;

public class MetricAppender extends UnsynchronizedAppenderBase<ILoggingEvent>{

	private final String config_prefix_key = "metric.logback.prefix";

	private String prefix = "kd.metrics.logback.";

	private Meter all;
		
	private Meter trace;
	
	private Meter debug;

	private Meter info;
	
	private Meter warn;
	
	private Meter error;

	private String name(String suffix){
		return prefix + suffix;
	}
	
	@Override
	public void start() {
		prefix = System.getProperty(config_prefix_key, prefix);
		all = MetricSystem.meter(name("all"));
		trace = MetricSystem.meter(name("trace"));
		debug = MetricSystem.meter(name("debug"));
		info = MetricSystem.meter(name("info"));
		warn = MetricSystem.meter(name("warn"));
		error = MetricSystem.meter(name("error"));
		// The meters are assigned before super.start marks the appender started.
		super.start();
	}
	
	@Override
	protected void append(ILoggingEvent event) {

		all.mark();
		// A level matched by no case marks only the all meter.
		switch (event.getLevel().toInt())
		{
			case Level.TRACE_INT:
				trace.mark();
				break;
			case Level.DEBUG_INT:
				debug.mark();
				break;
			case Level.INFO_INT:
				info.mark();
				break;
			case Level.WARN_INT:
				warn.mark();
				break;
			case Level.ERROR_INT:
				error.mark();
				break;
		}
	}

}
