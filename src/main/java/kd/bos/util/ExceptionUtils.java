/*
 * Returns an exception's printed stack trace, causes included, as text by printing it into an
 * in-memory writer.
 */
package kd.bos.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 
 * 用于处理异常信息。<br>
 */
public class ExceptionUtils {

    /**
     * 获得异常堆栈的文本信息
     * 
     * @param ex
     * @return
     */
    public static String getExceptionStackTraceMessage(Exception ex) {
        try (StringWriter sw = new StringWriter();
                PrintWriter writer = new PrintWriter(sw)) {
            ex.printStackTrace(writer);
            writer.flush();
            return sw.toString();
        } catch (IOException e) {
            // StringWriter declares IOException on close; it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
