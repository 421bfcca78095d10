package kd.bos.logging.logback.output;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * %M / %method: the method of the first caller outside kd.bos.logging.
 */
public class KDMethodOfCallerConverter extends ClassicConverter {

	@Override
	public String convert(ILoggingEvent event) {
		return KDCallerData.methodOf(event);
	}

}
