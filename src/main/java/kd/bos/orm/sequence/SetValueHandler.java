package kd.bos.orm.sequence;

/**
 * Hands out the ids read into the caller's array: like Collection.toArray(T[]), the ids go into
 * the given array when it is long enough, else the array read is returned.
 */
public class SetValueHandler {

	public static <T> T[] getValue(T[] a, T[] values) {
		if (a.length < values.length) {
			return values;
		}
		System.arraycopy(values, 0, a, 0, values.length);
		return a;
	}
}
