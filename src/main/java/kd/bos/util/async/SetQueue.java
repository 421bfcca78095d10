package kd.bos.util.async;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * A FIFO queue that holds each element at most once.
 */
public class SetQueue<T> {

	private final LinkedHashSet<T> set = new LinkedHashSet<>();

	/**
	 * Adds the element unless it is already queued; returns whether it was added.
	 */
	public synchronized boolean putIfAbsent(T t) {
		return set.add(t);
	}

	/**
	 * Removes and returns the oldest element, or null when empty.
	 */
	public synchronized T poll() {
		Iterator<T> it = set.iterator();
		if (!it.hasNext()) {
			return null;
		}
		T t = it.next();
		it.remove();
		return t;
	}
}
