/*
 * Compares two items identified by int positions, returning a sign like a Comparator.
 */
package kd.bos.algo.util.sort;

public interface ComparableX {
    public int compare(int left, int right);
}
