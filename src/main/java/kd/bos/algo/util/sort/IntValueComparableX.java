/*
 * Orders the int arguments themselves ascending by their difference; one shared stateless instance
 * is exposed.
 */
package kd.bos.algo.util.sort;

public class IntValueComparableX implements ComparableX {
    public static final IntValueComparableX instance = new IntValueComparableX();

    @Override
    public int compare(int left, int right) {
        return left - right;
    }
}
