/*
 * Caches values per key for a fixed number of seconds, stamping each entry at insertion and
 * dropping it lazily when get finds it too old.
 */
package kd.bos.fileservice.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeCachedMap<T> {

	private Map<Object, VItem> table = new ConcurrentHashMap<>();
	private long expirationMillis ;
	public TimeCachedMap(int expirationSecs) {
		expirationMillis = expirationSecs*1000;
	}

	private class VItem{
		long stime;
		T value;
		VItem(T value){
			this.value = value;
			stime =System.currentTimeMillis();
		}
	}

	public T get(Object key) {
		VItem item= table.get(key);
		if(item!=null) {
			// With 60 seconds, an entry put at time t is returned until t + 60000 ms; remove(key,
			// item) keeps any newer value put meanwhile.
			if(System.currentTimeMillis() - item.stime > expirationMillis){
				table.remove(key, item);
				return null;
			}else {
				return item.value;
			}
		}
		return null;
	}

	public void put(Object key, T value) {
		table.put(key, new VItem(value));
	}

	public Object remove(Object key) {
		return table.remove(key);
	}

	public void cleanup() {
		table.clear();
	}

}
