/*
 * Static entry point that returns loggers from one LogbackFactory created at class load, and then
 * installs the slow and audit logger instances.
 */
package kd.bos.logging;

import kd.bos.logging.logback.LogbackAuditLogger;
import kd.bos.logging.logback.LogbackFactory;
import kd.bos.logging.logback.LogbackSlowLogger;

public abstract class LogFactory {

    private static LogFactory factory = initFactory();

	static {
		// This runs after the factory field is set because static initializers run in textual
		// order, and both classes' static fields call getLog.
		LogbackSlowLogger.init();
		LogbackAuditLogger.init();
	}

    public static Log getLog(Class<?> clazz) {
        return factory._getLog(clazz);
    }

    public static Log getLog(String name) {
        return factory._getLog(name);
    }

    protected abstract Log _getLog(Class<?> clazz);

    protected abstract Log _getLog(String name);

    private static LogFactory initFactory() {
    	return new LogbackFactory();
    }

}
