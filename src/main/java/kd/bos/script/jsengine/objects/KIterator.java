package kd.bos.script.jsengine.objects;

import java.util.Iterator;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * Script-visible wrapper: each Iterator call goes to the wrapped iterator, and unwrap returns that
 * same instance.
 */
@KSObject(name = "Iterator", namespace = "", publishing = false)
public class KIterator<E, W extends Iterator<E>> implements Iterator<E>, ScriptWrapper<W> {

	private W iterator;

	/**
	 * Leaves the iterator null, as KListIterator's no-argument constructor does.
	 */
	public KIterator() {
	}

	public KIterator(W iterator) {
		this.iterator = iterator;
	}

	@Override
	@KSMethod
	public boolean hasNext() {
		return iterator.hasNext();
	}

	@Override
	@KSMethod
	public E next() {
		return iterator.next();
	}

	@Override
	@KSMethod
	public void remove() {
		iterator.remove();
	}

	@Override
	public W unwrap() {
		return iterator;
	}
}
