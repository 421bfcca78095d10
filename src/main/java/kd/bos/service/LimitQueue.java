package kd.bos.service;

import java.util.LinkedList;

/**
 * A first-in first-out queue of at most limit elements: offering to a full queue drops the oldest.
 */
public class LimitQueue<E> {

	private final int limit;
	private final LinkedList<E> queue = new LinkedList<>();

	public LimitQueue(int limit) {
		this.limit = limit;
	}

	public synchronized boolean offer(E e) {
		if (queue.size() >= limit) {
			queue.poll();
		}
		return queue.offer(e);
	}

	/**
	 * The element offered last; null when the queue is empty.
	 */
	public synchronized E getLast() {
		return queue.peekLast();
	}

	public synchronized int size() {
		return queue.size();
	}
}
