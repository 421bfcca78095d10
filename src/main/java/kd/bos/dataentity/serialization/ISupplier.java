/*
 * Produces a value only when asked, so a costly message is built only on failure.
 */
package kd.bos.dataentity.serialization;

/**
 * 延迟取值
 */
interface ISupplier<T> {
	T get();
}
