/*
 * isEmpty is true for null or zero length, not whitespace.
 */
package kd.bos.ksql.util;

public class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
