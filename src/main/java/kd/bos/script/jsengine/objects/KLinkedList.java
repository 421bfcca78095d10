/*
 * Script-visible LinkedList: a KList whose no-argument constructor wraps a new, empty LinkedList.
 */
package kd.bos.script.jsengine.objects;

import java.util.LinkedList;

import kd.bos.script.annotations.KSObject;

@KSObject(name = "LinkedList", namespace = "")
public class KLinkedList<E> extends KList<E, LinkedList<E>> {

	public KLinkedList() {
		this(new LinkedList<E>());
	}

	public KLinkedList(LinkedList<E> list) {
		super(list);
	}

}
