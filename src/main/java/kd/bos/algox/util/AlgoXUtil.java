package kd.bos.algox.util;

public class AlgoXUtil {

    /**
     * Names the caller depth frames above this method as "Class.method(File:line)", or "unknown"
     * when the stack is shallower.
     */
    public static String getCallLocationName(int depth) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // frame 0 is Thread.getStackTrace, frame 1 this method
        int index = depth;
        if (index >= stackTrace.length) {
            return "unknown";
        }
        StackTraceElement elem = stackTrace[index];
        return elem.getClassName() + "." + elem.getMethodName() + "(" + elem.getFileName() + ":" + elem.getLineNumber() + ")";
    }
}
