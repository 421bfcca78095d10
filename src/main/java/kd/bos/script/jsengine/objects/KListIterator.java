/*
 * Wraps a java.util.ListIterator as a script-visible object and forwards each backward-moving,
 * index and modifying call to it. The superclass gets the same iterator that is kept here, so
 * forward and backward moves share one cursor.
 */
package kd.bos.script.jsengine.objects;

import java.util.ListIterator;

import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject(name = "ListIterator", namespace = "", publishing = false)
public class KListIterator<E> extends KIterator<E, ListIterator<E>> implements ListIterator<E> {

	/**
	 * Stays null after the no-argument constructor, and then every method below throws
	 * NullPointerException.
	 */
	private ListIterator<E> listIter;

	public KListIterator() {
	}

	public KListIterator(ListIterator<E> listIter) {
		super(listIter);
		this.listIter = listIter;
	}

	@Override
	@KSMethod
	public boolean hasPrevious() {
		return listIter.hasPrevious();
	}

	@Override
	@KSMethod
	public E previous() {
		return listIter.previous();
	}

	@Override
	@KSMethod
	public int nextIndex() {
		return listIter.nextIndex();
	}

	@Override
	@KSMethod
	public int previousIndex() {
		return listIter.previousIndex();
	}

	@Override
	@KSMethod
	public void remove() {
		listIter.remove();
	}

	@Override
	@KSMethod
	public void set(E e) {
		listIter.set(e);
	}

	@Override
	@KSMethod
	public void add(E e) {
		listIter.add(e);
	}

	@Override
	public ListIterator<E> unwrap() {
		return listIter;
	}

}
