/*
 * A Callable that can also run another Callable through inspect and return its result.
 */
package kd.bos.script.jsengine.debug;

import java.util.concurrent.Callable;

/**
 * 此类型的调用让debug线程能够借助主线程进行检查。
 * 主要用于取值、取变量、取结构等。
 */
public interface InspectableCall<V> extends Callable<V>{
	public <T> T inspect(Callable<T> call);
}
