/*
 * Installs itself through init as the SlowLogger instance and writes each slow-log message at
 * ERROR on the logger named "SlowLogger".
 */
package kd.bos.logging.logback;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.slowlog.SlowLogger;

public class LogbackSlowLogger extends SlowLogger {

	private static Log log = LogFactory.getLog("SlowLogger");
	
	@Override
	protected void log0(String message) {
		log.error(message);
	}

	public static void init() {
		SlowLogger.setInstance(new LogbackSlowLogger());
	}
	
}
