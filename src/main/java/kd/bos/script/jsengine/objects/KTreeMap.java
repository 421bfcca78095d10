/*
 * Map wrapper fixed to a TreeMap, so keys stay sorted and must be mutually comparable under
 * natural ordering.
 */
package kd.bos.script.jsengine.objects;

import java.util.TreeMap;

import kd.bos.script.annotations.KSObject;

@KSObject(name = "TreeMap", namespace = "")
public class KTreeMap<K, V> extends KMap<K, V, TreeMap<K, V>> {

	public KTreeMap() {
		this(new TreeMap<K, V>());
	}

	public KTreeMap(TreeMap<K, V> map) {
		super(map);
	}

}
