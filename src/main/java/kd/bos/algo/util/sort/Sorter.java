/*
 * Base for sorting an array of int indexes with a ComparableX; the array constructor joins several
 * comparators into one through MultiComparableX.
 */
package kd.bos.algo.util.sort;

public abstract class Sorter {

    protected ComparableX comparator;

    public Sorter(ComparableX comparator) {
        this.comparator = comparator;
    }

    public Sorter(ComparableX[] comparators) {
        this.comparator = new MultiComparableX(comparators);
    }

    protected int compare(int left, int right) {
        return comparator.compare(left, right);
    }

    public abstract void sort(int[] indexes);

}
