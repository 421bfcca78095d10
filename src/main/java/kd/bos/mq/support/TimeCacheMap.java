/*
 * Holds values with their insertion time and treats entries older than the given number of seconds
 * as absent, removing them lazily on get. Size is bounded coarsely: once more than 1000 entries
 * exist, the next put clears the whole table before adding.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeCacheMap<T> {
    private Map<Object, TimeCacheMap<T>.VItem> table;
    private long expirationMillis;
    private int maxSize = 1000;

    public TimeCacheMap(int expirationSecs) {
        this.table = new ConcurrentHashMap<>();
        this.expirationMillis = (expirationSecs * 1000);
    }

    private class VItem {
        long stime;
        T o;

        VItem(T o) {
            this.o = o;
            this.stime = System.currentTimeMillis();
        }
    }

    public T get(Object key) {
        TimeCacheMap<T>.VItem v = this.table.get(key);
        if (v != null) {
            if (System.currentTimeMillis() - v.stime > this.expirationMillis) {
                // The two-argument remove deletes only this exact entry, so a value put
                // concurrently under the same key survives.
                this.table.remove(key, v);
                return null;
            }
            return v.o;
        }
        return null;
    }

    public void put(Object key, T value) {
		// The check is strictly greater than 1000, so 1001 entries can exist before a put wipes
		// all of them, fresh or not.
		if (this.table.size() > this.maxSize) {
			cleanup();
		}
        this.table.put(key, new VItem(value));
    }

    public Object remove(Object key){
        return this.table.remove(key);
    }

    public void cleanup() {
        this.table.clear();
    }
}
