/*
 * Turns a long into base-39 text by taking remainders, least significant digit first, then
 * reversing; negatives get a leading minus.
 */
package kd.bos.id;

/**
 * Writes a long id as text in base 39.
 */
public class Base39Coder {

    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+/=".toCharArray();

    public static String toString(long value) {
        if (value == 0) {
            return "0";
        }
        boolean negative = value < 0;
        StringBuilder sb = new StringBuilder(13);
        while (value != 0) {
            // Math.abs maps Java's negative remainders to digits: -40 gives -40 % 39 = -1, so '1',
            // then -1 gives '1', so "-11". Every remainder lies within -38..38, so this also holds
            // for Long.MIN_VALUE.
            sb.append(DIGITS[(int) Math.abs(value % DIGITS.length)]);
            value /= DIGITS.length;
        }
        if (negative) {
            sb.append('-');
        }
        return sb.reverse().toString();
    }
}
