/*
 * Wraps a Set for scripts: the set operations are inherited from the collection wrapper, which
 * receives the same set, and unwrap returns it typed as W.
 */
package kd.bos.script.jsengine.objects;

import java.util.HashSet;
import java.util.Set;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSObject;

@KSObject(name = "HashSet", namespace = "")
public class KSet<E, W extends Set<E>> extends KCollection<E, W> implements ScriptWrapper<W>, Set<E> {

	private W set;

	public KSet() {
		// With no argument the backing set is a new HashSet.
		this((W) new HashSet<E>());
	}

	public KSet(W set) {
		super(set);
		this.set = set;
	}

	public W unwrap() {
		return set;
	}
}
