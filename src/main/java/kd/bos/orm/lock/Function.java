/*
 * Generic callback taking any number of arguments and returning a T.
 */
package kd.bos.orm.lock;

public interface Function<T> {
	T call(Object... args);
}
