package kd.bos.algo.dataset;

import java.util.Collections;
import java.util.Iterator;

public class Iterators {

	/**
	 * Returns the JDK's shared empty iterator, typed for any element.
	 */
	public static <T> Iterator<T> createEmpty() {
		return Collections.emptyIterator();
	}
}
