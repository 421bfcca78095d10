/*
 * Exposes a Map to scripts as a HashMap-style object: each Map method forwards to the wrapped map
 * W, and forEach adds a callback-style walk over the entries. Subclasses such as the tree-map
 * wrapper pick W by passing their own map to the one-argument constructor.
 */
package kd.bos.script.jsengine.objects;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.script.ScriptFunction;
import kd.bos.script.ScriptWrapper;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

@KSObject(name = "HashMap", namespace = "")
public class KMap<K, V ,W extends Map<K, V>> implements ScriptWrapper<W>, Map<K, V> {

	private W map;

	/**
	 * With no argument the backing map is a new HashMap.
	 */
	public KMap() {
		this((W) new HashMap<K, V>());
	}

	public KMap(W map) {
		this.map = map;
	}

	@Override
	@KSMethod
	public int size() {
		return map.size();
	}

	@Override
	@KSMethod
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	@KSMethod
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	@KSMethod
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	@KSMethod
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	@KSMethod
	public V put(K key, V value) {
		return map.put(key, value);
	}

	@Override
	@KSMethod
	public V remove(Object key) {
		return map.remove(key);
	}

	@Override
	@KSMethod
	public void putAll(Map<? extends K, ? extends V> m) {
		map.putAll(m);
	}

	@Override
	@KSMethod
	public void clear() {
		map.clear();
	}

	@Override
	@KSMethod
	public Set<K> keySet() {
		// keySet, values and entrySet return the wrapped map's own views, so changes made through
		// them reach the map.
		return map.keySet();
	}

	@Override
	@KSMethod
	public Collection<V> values() {
		return map.values();
	}

	@Override
	@KSMethod
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		return map.entrySet();
	}

	@KSMethod
	public void forEach(final ScriptFunction func) {
		int i = 0;
		// Keys are copied first, so the callback may add or remove entries without a
		// ConcurrentModificationException; the visiting order is that of the HashSet copy.
		for (Object key : new HashSet<Object>(map.keySet())) {
			// The callback gets key, value and a running index 0, 1, 2, and so on; the value is
			// read at call time, so a key removed by an earlier callback gives what get returns
			// for a missing key, which is null for HashMap and TreeMap.
			func.call(key, map.get(key), i++);
		}
	}

	public W unwrap() {
		return map;
	}

}
