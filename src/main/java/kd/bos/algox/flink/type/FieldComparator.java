/*
 * Flink uses it to sort, group and hash RowX records by key field positions, each with its own
 * direction, or, with no key indexes, to treat the whole value as the one key. key() pulls each
 * key value; compare walks the keys in order until one differs, and hash folds the key hashes with
 * 31. setReference stores a record in per-instance state that equalToReference and
 * compareToReference read. Normalized keys are not offered, so Flink compares full records.
 */
package kd.bos.algox.flink.type;

import java.io.IOException;
import java.util.Date;

import kd.bos.algox.RowX;
import kd.bos.algo.util.AlgoUtil;

import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.core.memory.DataInputView;
import org.apache.flink.core.memory.DataOutputView;
import org.apache.flink.core.memory.MemorySegment;

/**
 * Compares RowX records on key fields. Its flat comparators (no key indexes) compare the single
 * key values. Numbers of different classes compare and hash by value; null sorts first.
 */
public class FieldComparator extends TypeComparator<Object> {
	private static final long serialVersionUID = 1L;
	/**
	 * Field positions in the RowX, compared in this order; null means the compared value itself is
	 * the only key.
	 */
	private final int[] keyIndexes;
	/**
	 * One direction per key, indexed like keyIndexes; a flat comparator holds a single entry.
	 */
	private final boolean[] ascending;
	/**
	 * Set by setReference; transient, so it is not serialized with the comparator and a duplicate
	 * starts without one.
	 */
	private transient Object reference;

	public FieldComparator(int[] keyIndexes, boolean[] ascending) {
		this.keyIndexes = keyIndexes;
		this.ascending = ascending;
	}

	private int keyCount() {
		return keyIndexes == null ? 1 : keyIndexes.length;
	}

	private Object key(Object record, int i) {
		return keyIndexes == null ? record : ((RowX) record).get(keyIndexes[i]);
	}

	/**
	 * Numbers hash by their double value, so Integer 5 and Long 5L both give Double.hashCode(5.0)
	 * and land in the same bucket; Dates hash by their milliseconds; null hashes to 0.
	 */
	private static int hashValue(Object v) {
		if (v == null) {
			return 0;
		} else if (v instanceof Number) {
			return Double.hashCode(((Number) v).doubleValue());
		} else if (v instanceof Date) {
			return Long.hashCode(((Date) v).getTime());
		}
		return v.hashCode();
	}

	@SuppressWarnings("unchecked")
	private static int compareValue(Object v1, Object v2) {
		// Nulls sort first: (null, x) gives -1, (x, null) gives 1 and two nulls give 0. Other
		// non-numbers must be mutually Comparable, or the cast throws ClassCastException.
		if (v1 == null || v2 == null) {
			return v1 == null ? (v2 == null ? 0 : -1) : 1;
		} else if (v1 instanceof Number && v2 instanceof Number) {
			return AlgoUtil.compareNumber((Number) v1, (Number) v2);
		}
		return ((Comparable<Object>) v1).compareTo(v2);
	}

	@Override
	public int hash(Object record) {
		// Example with keys (null, 2): h becomes 0*31+0 = 0, then 0*31+Double.hashCode(2.0).
		int h = 0;
		for (int i = 0; i < keyCount(); i++) {
			h = h * 31 + hashValue(key(record, i));
		}
		return h;
	}

	@Override
	public void setReference(Object toCompare) {
		this.reference = toCompare;
	}

	@Override
	public boolean equalToReference(Object candidate) {
		return compare(reference, candidate) == 0;
	}

	@Override
	public int compareToReference(TypeComparator<Object> referencedComparator) {
		// The other comparator's reference is the first argument and this one's the second.
		return compare(((FieldComparator) referencedComparator).reference, reference);
	}

	@Override
	public int compare(Object first, Object second) {
		for (int i = 0; i < keyCount(); i++) {
			int r = compareValue(key(first, i), key(second, i));
			if (r != 0) {
				// The first differing key decides; a descending key flips the sign, so -1 becomes
				// 1.
				return ascending[i] ? r : -r;
			}
		}
		return 0;
	}

	@Override
	public int compareSerialized(DataInputView firstSource, DataInputView secondSource) throws IOException {
		// Arity 0 is enough because deserialize reads each row's field count from the stream; both
		// rows are fully decoded before comparing.
		RowXSerializer serializer = new RowXSerializer(0);
		return compare(serializer.deserialize(firstSource), serializer.deserialize(secondSource));
	}

	@Override
	public boolean supportsNormalizedKey() {
		// With no normalized keys Flink compares through compare or compareSerialized, and the
		// normalized-key methods below throw.
		return false;
	}

	@Override
	public boolean supportsSerializationWithKeyNormalization() {
		return false;
	}

	@Override
	public int getNormalizeKeyLen() {
		return 0;
	}

	@Override
	public boolean isNormalizedKeyPrefixOnly(int keyBytes) {
		return true;
	}

	@Override
	public void putNormalizedKey(Object record, MemorySegment target, int offset, int numBytes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeWithKeyNormalization(Object record, DataOutputView target) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object readWithKeyDenormalization(Object reuse, DataInputView source) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean invertNormalizedKey() {
		return false;
	}

	@Override
	public TypeComparator<Object> duplicate() {
		// The new comparator shares the key and direction arrays but not the reference.
		return new FieldComparator(keyIndexes, ascending);
	}

	@Override
	public int extractKeys(Object record, Object[] target, int index) {
		for (int i = 0; i < keyCount(); i++) {
			// Writes keyCount() values starting at target[index]; the caller's array must have
			// room for them.
			target[index + i] = key(record, i);
		}
		return keyCount();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public TypeComparator[] getFlatComparators() {
		// Each flat comparator compares one value that extractKeys produced, in the same order,
		// with that key's direction.
		if (keyIndexes == null) {
			return new TypeComparator[] { this };
		}
		TypeComparator[] comparators = new TypeComparator[keyIndexes.length];
		for (int i = 0; i < comparators.length; i++) {
			comparators[i] = new FieldComparator(null, new boolean[] { ascending[i] });
		}
		return comparators;
	}
}
