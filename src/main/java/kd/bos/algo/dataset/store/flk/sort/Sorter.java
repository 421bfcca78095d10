/*
 * A sort source that hands out its output as a Flink MutableObjectIterator; getting the iterator
 * may block and can be interrupted.
 */
package kd.bos.algo.dataset.store.flk.sort;

import org.apache.flink.runtime.operators.util.CloseableInputProvider;
import org.apache.flink.util.MutableObjectIterator;

public interface Sorter<E> extends CloseableInputProvider<E> {
	
	public MutableObjectIterator<E> getIterator() throws InterruptedException;
}
