package kd.bos.logging.logback.output;

import java.util.Map;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.CoreConstants;

/**
 * %m / %msg / %message: the formatted message, led by the request context info the thread
 * carries (AyncAppenderImpl restores the logging thread's one before output).
 */
public class KDMessageConverter extends ClassicConverter {

	@Override
	public String convert(ILoggingEvent event) {
		Map<?, ?> rcinfo = (Map<?, ?>) ThreadTruck.get(CoreConstants.KEY_REQUESTCONTEXT_INFO);
		if (rcinfo == null || rcinfo.isEmpty()) {
			return event.getFormattedMessage();
		}
		return rcinfo + " " + event.getFormattedMessage();
	}

}
