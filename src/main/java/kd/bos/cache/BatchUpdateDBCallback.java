package kd.bos.cache;

/**
 * In order to standardize the processing of the cache and the database, all the cached update methods, such as the local cache, are called after the database update, and the logic of the cache and the database is centralized here
 *
 * @param <P> type of the values written to the database
 */
public interface BatchUpdateDBCallback<P> {
	/**
	 * Database update operation
	 */
	void call(P[] p);
}
