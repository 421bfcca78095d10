package kd.bos.logging.logback.output;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * %L / %line: the line of the first caller outside kd.bos.logging.
 */
public class KDLineOfCallerConverter extends ClassicConverter {

	@Override
	public String convert(ILoggingEvent event) {
		return KDCallerData.lineOf(event);
	}

}
