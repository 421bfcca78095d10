/*
 * Decides which identifiers and values the debugger lists as variables, dropping internal "__"
 * names, reserved class names, Java packages and built-in globals.
 */
package kd.bos.script.jsengine.debug;

import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeJavaPackage;
import org.mozilla.javascript.Undefined;

/**
 * 动态调试时，作为变量返回的过滤。
 */
public class KDebugVarFilter {

    /**
     * A copy of KKeys.js_reserved_class_names, used by publishedId.
     */
    private static Set<String> keySet = new HashSet<>(KKeys.js_reserved_class_names);

    /**
     * thisObj is not read. For example "__proto__" is hidden, and so is any name in keySet.
     */
    public static boolean publishedId(String id, boolean thisObj) {
        if (id.startsWith("__") || keySet.contains(id)) {
            return false;
        }
        return true;
    }

    public static boolean publishedIdValue(String id, Object value, boolean thisObj, Set<String> definedClassSet) {
        // A null or undefined value is shown except under the id "undefined" itself.
        if (value == null || value instanceof Undefined)
            return !"undefined".equals(id);
        if (definedClassSet.contains(id)) {
            return false;
        }
        if (value instanceof NativeJavaPackage) {
            return false;
        }
        // Hides a function stored under its own name, such as a declared function foo; an alias
        // like var f = foo stays visible.
        if (value instanceof BaseFunction) {
            BaseFunction func = (BaseFunction) value;
            if (func.getFunctionName().equals(id)) {
                return false;
            }
        }
        // Hides only the NaN and Infinity globals; a variable such as x = NaN is still shown.
        if (value instanceof Double) {
            if ((((Double) value).isNaN() && "NaN".equals(id)) ||
                    (((Double) value).isInfinite() && "Infinity".equals(id)))
                return false;
        }
        return true;
    }
}
