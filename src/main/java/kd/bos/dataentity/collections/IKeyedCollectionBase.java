/*
 * A collection whose elements can be fetched by their key.
 */
package kd.bos.dataentity.collections;

/**
 * 可按键取元素的集合
 */
public interface IKeyedCollectionBase<K, V> {
	V get(K key);
}
