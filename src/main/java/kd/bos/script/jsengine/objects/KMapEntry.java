/*
 * Wraps a Map.Entry for scripts, forwarding key and value reads and setValue to it; unwrap hands
 * back the same entry.
 */
package kd.bos.script.jsengine.objects;

import java.util.Map.Entry;

import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject(name = "MapEntry", namespace = "", publishing = false)
public class KMapEntry<K, V> implements ScriptWrapper<Entry<K, V>>, Entry<K, V> {

	/**
	 * Stays null after the no-argument constructor, and the accessors then throw
	 * NullPointerException.
	 */
	private Entry<K, V> entry;
	
	public KMapEntry() {
	}
	
	public KMapEntry(Entry<K, V> entry) {
		this.entry = entry;
	}
	
	@KSMethod
	@Override
	public K getKey() {
		return entry.getKey();
	}

	@KSMethod
	@Override
	public V getValue() {
		return entry.getValue();
	}

	@KSMethod
	@Override
	public V setValue(V value) {
		// Writes through to the wrapped entry, and so to its map when the entry is a live view
		// such as one from entrySet.
		return entry.setValue(value);
	}

	@Override
	public Entry<K, V> unwrap() {
		return entry;
	}

}
