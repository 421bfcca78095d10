/*
 * Chains comparators: the first non-zero result wins, so later comparators only break ties, and
 * all-equal results or an empty array give 0.
 */
package kd.bos.algo.util.sort;

public class MultiComparableX implements ComparableX {

    private ComparableX[] comparators;

    public MultiComparableX(ComparableX[] comparators) {
        this.comparators = comparators;
    }

    @Override
    public int compare(int left, int right) {
        for (int i = 0; i < comparators.length; i++) {
            int c = comparators[i].compare(left, right);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

}
