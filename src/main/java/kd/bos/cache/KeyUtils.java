/*
 * Builds composite keys by joining parts with hyphens, so makeKey("a", "b") gives "a-b".
 */
package kd.bos.cache;

public class KeyUtils {

    public static String makeKey(String key1, String key2) {
        return key1 + "-" + key2;
    }

    public static String makeKey(String key1, String key2, String key3) {
        return key1 + "-" + key2 + "-" + key3;
    }


}
