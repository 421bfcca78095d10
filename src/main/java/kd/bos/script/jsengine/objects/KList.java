/*
 * Exposes a java.util.List to scripts under the name ArrayList and sends each index-based call to
 * the wrapped list. The same list is also handed to KCollection's constructor.
 */
package kd.bos.script.jsengine.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/**
 * Script-visible wrapper: each List call goes to the wrapped list, and unwrap returns that same
 * instance.
 */
@KSObject(name = "ArrayList", namespace = "")
public class KList<E, W extends List<E>> extends KCollection<E, W> implements ScriptWrapper<W>, List<E> {

	/**
	 * Same instance that was passed to super; the index methods and unwrap read it through this
	 * field typed as W.
	 */
	private W list;

	/**
	 * The cast is unchecked; subclasses with another list type pass their own list instead.
	 */
	public KList() {
		this((W) new ArrayList<E>());
	}

	public KList(W list) {
		super(list);
		this.list = list;
	}

	@Override
	@KSMethod
	public E get(int index) {
		// An index out of range throws whatever the wrapped list throws; nothing is checked here.
		return list.get(index);
	}

	@Override
	@KSMethod
	public E set(int index, E element) {
		return list.set(index, element);
	}

	@Override
	@KSMethod
	public void add(int index, E element) {
		list.add(index, element);
	}

	@Override
	@KSMethod
	public E remove(int index) {
		return list.remove(index);
	}

	@Override
	@KSMethod
	public boolean addAll(int index, Collection<? extends E> c) {
		return list.addAll(index, c);
	}

	@Override
	@KSMethod
	public int indexOf(Object o) {
		return list.indexOf(o);
	}

	@Override
	@KSMethod
	public int lastIndexOf(Object o) {
		return list.lastIndexOf(o);
	}

	@Override
	@KSMethod
	public ListIterator<E> listIterator() {
		// Returns the wrapped list's own iterator as-is, not a script wrapper such as KIterator.
		return list.listIterator();
	}

	@Override
	@KSMethod
	public ListIterator<E> listIterator(int index) {
		return list.listIterator(index);
	}

	@Override
	@KSMethod
	public List<E> subList(int fromIndex, int toIndex) {
		// The result is the wrapped list's sub-list view, not a KList, so changes made through it
		// reach the wrapped list.
		return list.subList(fromIndex, toIndex);
	}

	public W unwrap() {
		return list;
	}
}
