/*
 * Orders group-key arrays position by position, with a separate descending flag for each position,
 * so they can serve as a sort order for grouped keys.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Comparator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.util.AlgoUtil;
import kd.bos.algo.util.ArrayKey;

/**
 * 比较group key数组.
 */
public class ArrayKeyComparator implements Comparator<ArrayKey> {

	/**
	 * Holds one flag per key position. Its length sets how many leading positions are compared, so
	 * every compared array must be at least that long.
	 */
	private boolean[] descs;

	private int length;

	public ArrayKeyComparator(boolean[] descs) {
		this.descs = descs;
		length = descs.length;
	}

	public int compare(ArrayKey keys1, ArrayKey keys2) {
		Object[] a1 = keys1.getArray();
		Object[] a2 = keys2.getArray();
		for (int i = 0; i < length; i++) {
			Object o1 = a1[i];
			Object o2 = a2[i];
			// Nulls sort before any value in ascending order and after it in descending order; for
			// example, with descs {false}, [null] against [5] returns -1, and with {true} it
			// returns 1.
			if (o1 == null) {
				if (o2 != null) {
					return descs[i] ? 1 : -1;
				}
			} else {
				if (o2 == null) {
					return descs[i] ? -1 : 1;
				}
				if ((o1 instanceof Number) && (o2 instanceof Number)) {
					int r = AlgoUtil.compareNumber((Number) o1, (Number) o2);
					if (r != 0) {
						return descs[i] ? -1 * r : r;
					}
				} else {
					// A number and a non-number at the same position are rejected with an
					// exception instead of being ordered.
					if ((o1 instanceof Number) && !(o2 instanceof Number)) {
						throw new AlgoException("Value not compatible," + o1 + "("
								+ o1.getClass() + ")<>" + o2 + "(" + o2.getClass()
								+ ")");
					}
					if (!(o1 instanceof Number) && (o2 instanceof Number)) {
						throw new AlgoException("Value not compatible," + o1 + "("
								+ o1.getClass() + ")<>" + o2 + "(" + o2.getClass()
								+ ")");
					}

					if (!(o1 instanceof Comparable)) {
						throw new AlgoException("Value not be comparable:" + o1);
					}
					int r = ((Comparable) o1).compareTo(o2);
					if (r != 0) {
						return descs[i] ? -1 * r : r;
					}
				}
			}
		}
		// Keys are equal only when every compared position is equal or null on both sides.
		return 0;
	}
}
