/*
 * Set wrapper backed by a TreeSet, so elements stay in natural sorted order and must be mutually
 * comparable.
 */
package kd.bos.script.jsengine.objects;

import java.util.TreeSet;

import kd.bos.script.annotations.KSObject;

@KSObject(name = "TreeSet", namespace = "")
public class KTreeSet<E> extends KSet<E, TreeSet<E>> {

	public KTreeSet() {
		this(new TreeSet<E>());
	}

	public KTreeSet(TreeSet<E> map) {
		super(map);
	}

}
