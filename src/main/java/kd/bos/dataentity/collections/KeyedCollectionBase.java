/*
 * An ArrayList that also keeps a HashMap from each item's key to the item, updated by add, addAll,
 * both remove overloads and clear so key lookups follow the list. The key comes from getItemKey;
 * with ignoreCase, string keys are lower-cased on store and lookup, so "Name" and "NAME" reach the
 * same entry. Two items with the same key both stay in the list, but the map keeps only the later
 * one.
 */
package kd.bos.dataentity.collections;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list whose items can also be looked up by the key that getItemKey gives for each item. With
 * keys compared ignoring case, string keys are stored lower-cased.
 */
public abstract class KeyedCollectionBase<K, V> extends java.util.ArrayList<V> implements IKeyedCollectionBase<K, V> {
	private static final long serialVersionUID = 2304675342115238742L;

	private boolean ignoreCase;
	private Map<Object, V> dictionary = new HashMap<Object, V>();

	protected KeyedCollectionBase() {
		super();
	}

	protected KeyedCollectionBase(List<V> list, boolean ignoreCase) {
		super(list == null ? 0 : list.size());
		// Set before the items are added, so their string keys are already lower-cased when
		// ignoreCase is true.
		this.ignoreCase = ignoreCase;
		if (list != null) {
			for (V item : list) {
				add(item);
			}
		}
	}

	protected abstract K getItemKey(V item);

	private Object toDictionaryKey(Object key) {
		if (ignoreCase && key instanceof String) {
			return ((String) key).toLowerCase();
		}
		return key;
	}

	@Override
	public V get(K key) {
		return dictionary.get(toDictionaryKey(key));
	}

	public boolean containsKey(K key) {
		return dictionary.containsKey(toDictionaryKey(key));
	}

	@Override
	public boolean add(V item) {
		dictionary.put(toDictionaryKey(getItemKey(item)), item);
		return super.add(item);
	}

	@Override
	public boolean addAll(Collection<? extends V> c) {
		for (V item : c) {
			add(item);
		}
		return !c.isEmpty();
	}

	@Override
	public boolean remove(Object o) {
		boolean removed = super.remove(o);
		if (removed) {
			dictionary.remove(toDictionaryKey(getItemKey((V) o)));
		}
		return removed;
	}

	@Override
	public V remove(int index) {
		V item = super.remove(index);
		dictionary.remove(toDictionaryKey(getItemKey(item)));
		return item;
	}

	@Override
	public void clear() {
		dictionary.clear();
		super.clear();
	}
}
