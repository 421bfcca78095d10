/*
 * Static helpers that write a message, with or without a throwable, to the error log.
 */
package kd.bos.mq.rabbit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExceptionLogger {
    private static Log log = LogFactory.getLog(ExceptionLogger.class);

    public static void log(String message, Throwable t) {
        log.error(message, t);
    }

    public static void log(String message) {
        log.error(message);
    }
}
