/*
 * Offers an empty static method; calling it has no effect.
 */
package kd.bos.orm.query.optimize;

/**
 * 跨库join优化的待办点：标出尚待处理的位置，目前什么也不做。
 */
public class JoinDBTodo {

	public static void test() {
	}
}
