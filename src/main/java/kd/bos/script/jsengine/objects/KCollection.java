/*
 * Script-visible view of a Java collection. Each method forwards to the wrapped collection, so
 * changes made through either side show up in the other. hashCode and equals also come from the
 * wrapped collection.
 */
package kd.bos.script.jsengine.objects;

import java.util.Collection;
import java.util.Iterator;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * Script-visible wrapper: each Collection call goes to the wrapped collection, and unwrap returns
 * that same instance.
 */
@KSObject(name = "Collection", namespace = "", publishing = false)
public class KCollection<E, W extends Collection<E>> implements Collection<E>, ScriptWrapper<W> {

	private W collection;

	/**
	 * Keeps the reference without copying. Adds and removes made by scripts change the caller's
	 * collection.
	 */
	public KCollection(W collection) {
		this.collection = collection;
	}

	@Override
	@KSMethod
	public int size() {
		return collection.size();
	}

	@Override
	@KSMethod
	public boolean isEmpty() {
		return collection.isEmpty();
	}

	@Override
	@KSMethod
	public boolean contains(Object o) {
		return collection.contains(o);
	}

	@Override
	@KSMethod
	public Iterator<E> iterator() {
		// Removing through this iterator also changes the wrapped collection.
		return collection.iterator();
	}

	@Override
	@KSMethod
	public Object[] toArray() {
		return collection.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return collection.toArray(a);
	}

	@Override
	@KSMethod
	public boolean add(E e) {
		return collection.add(e);
	}

	@Override
	@KSMethod
	public boolean remove(Object o) {
		return collection.remove(o);
	}

	@Override
	@KSMethod
	public boolean containsAll(Collection<?> c) {
		return collection.containsAll(c);
	}

	@Override
	@KSMethod
	public boolean addAll(Collection<? extends E> c) {
		return collection.addAll(c);
	}

	@Override
	@KSMethod
	public boolean removeAll(Collection<?> c) {
		return collection.removeAll(c);
	}

	@Override
	@KSMethod
	public boolean retainAll(Collection<?> c) {
		return collection.retainAll(c);
	}

	@Override
	@KSMethod
	public void clear() {
		collection.clear();
	}

	@Override
	public int hashCode() {
		return collection.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the wrapped collection with obj. For example, a KCollection around [1, 2]
		// equals any list that the wrapped list considers equal to [1, 2].
		return collection.equals(obj);
	}

	@Override
	public W unwrap() {
		return collection;
	}
}
