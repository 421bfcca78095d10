/*
 * Hash-map key that wraps an Object array, compares element by element, and caches the hash at
 * construction.
 */
package kd.bos.algo.util;

import java.util.Arrays;

/**
 * 
 * 缓存了hash值的数组键
 * ArrayKey
 *
 */
public final class ArrayKey {
	public static ArrayKey empty = new ArrayKey(new Object[]{});
	
	private Object[] array;
	
	private int hash;
	
	public ArrayKey(Object[] array) {
		// The array is kept by reference, so callers must not change its elements afterwards, or
		// the cached hash would disagree with equals.
		this.array = array;
		hash = Arrays.hashCode(array);
	}
	
	@Override
	public boolean equals(Object x) {
			ArrayKey key = (ArrayKey)x;
			return Arrays.equals(array, key.array);
	}
	
	@Override
	public int hashCode() {
		return hash;
	}
	
	public Object get(int index) {
		return array[index];
	}
	
	public Object[] getArray() {
		return array;
	}
	
	public int length() {
		return array.length;
	}
	
	@Override
	public String toString() {
		return Arrays.toString(array);
	}
}
