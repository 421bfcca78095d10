/*
 * Rough string size: 4 for null, else 8 plus 2 per char, so "abc" gives 14.
 */
package kd.bos.algo.util;

public class SizeOf {

    public int of(String str) {
        if (str == null) {
            return 4;
        }
        return 8 + 2 * str.length();
    }
}
