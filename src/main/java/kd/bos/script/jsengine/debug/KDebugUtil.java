/*
 * Converts a throwable from debugger code into a thrown RuntimeException, unwrapping Rhino
 * wrappers first so the script's own error surfaces.
 */
package kd.bos.script.jsengine.debug;

import kd.bos.script.ScriptException;

import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.WrappedException;

/**
 * 调试里用的帮助方法
 */
class KDebugUtil {

    /**
     *
     * @param e - debugger code exception
     */
    static RuntimeException handleException(Throwable e) {
        // A Java exception thrown inside script code is taken out of Rhino's WrappedException and
        // handled as itself.
        if (e instanceof WrappedException) {
            e = ((WrappedException) e).getWrappedException();
        } else if (e instanceof JavaScriptException) {
            // For a script throw, a wrapped Java value is unwrapped first. A string becomes a
            // ScriptException message, a Throwable is handled as itself, and any other value
            // leaves the JavaScriptException unchanged.
            Object value = ((JavaScriptException) e).getValue();
            if (value instanceof NativeJavaObject) {
                value = ((NativeJavaObject) value).unwrap();
            }
            if (value instanceof String) {
                throw new ScriptException((String) value);
            } else if (value instanceof Throwable) {
                e = (Throwable) value;
            }
        }

        // Every path throws, so the method never returns normally; checked exceptions get the
        // "Exception in server script:" prefix.
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else {
            throw new ScriptException("Exception in server script: " + e.getMessage(), e);
        }
    }
}
