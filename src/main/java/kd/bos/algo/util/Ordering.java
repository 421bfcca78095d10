/*
 * Null-aware comparison of arbitrary values: nulls are placed by NullOrdering, any two Numbers go
 * to AlgoUtil.compareNumber, and anything else must be Comparable.
 */
package kd.bos.algo.util;

import kd.bos.algo.AlgoException;

public class Ordering {
    public static int compare(Object o1, Object o2, NullOrdering nullOrdering) {
        if (o1 == null && o2 == null) {
            return 0;
        }
        // LAST puts a null after any value; FIRST and UNDEFINED both put it before.
        if (o1 == null) {
            return nullOrdering == NullOrdering.LAST ? 1 : -1;
        }
        if (o2 == null) {
            return nullOrdering == NullOrdering.LAST ? -1 : 1;
        }

        if (o1 instanceof Number && o2 instanceof Number) {
            return AlgoUtil.compareNumber((Number) o1, (Number) o2);
        }

        // Only o1 is checked; o2 is handed to its compareTo as is.
        if (o1 instanceof Comparable) {
            return ((Comparable<Object>) o1).compareTo(o2);
        }

        throw new AlgoException("Not comparable, %s and %s.", o1, o2);
    }

}
