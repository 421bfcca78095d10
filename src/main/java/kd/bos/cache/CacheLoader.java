package kd.bos.cache;

/**
 * Cache loading
 *
 * @param <T> type of the loaded value
 */
public interface CacheLoader<T> {
	/**
	 * ThreadCache calls this on a miss. A null result is returned but not stored, so it loads
	 * again next time.
	 */
	T load();
}
