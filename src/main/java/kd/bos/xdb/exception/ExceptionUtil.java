package kd.bos.xdb.exception;

import java.lang.reflect.InvocationTargetException;

public class ExceptionUtil {

    /**
     * Runtime exceptions come back as they are; the target of a reflective call is unwrapped;
     * anything else is wrapped.
     */
    public static RuntimeException asRuntimeException(Throwable e) {
        if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() != null) {
            e = ((InvocationTargetException) e).getTargetException();
        }
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new RuntimeException(e.getMessage(), e);
    }
}
