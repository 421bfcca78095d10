/*
 * Session-scoped local cache with string keys and arbitrary object values.
 */
package kd.bos.cache;

public interface LocalSessionableCache extends SessionableCache<String, Object> {

}
