/*
 * A single-method function taking one argument and returning one value.
 */
package kd.bos.dataentity;

/**
 * 带一个参数与返回值的函数
 */
public interface IFunction<A, B> {
	B apply(A arg);
}
