/*
 * A FutureTask that keeps the CallableWithInfo it runs, so callers can read it back and toString
 * shows it, and that logs each value returned by get.
 */
package kd.bos.script.jsengine.debug;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.script.debug.CallableWithInfo;

/**
 * 执行GUI指令后的中转。
 * 提交一个调试命令后，得到FutureCallable。
 * 由FutureCallable在提供查询状态的同时，提供中转接口。
 */
public class FutureCallable<V> extends FutureTask<V>{
	private final CallableWithInfo<V> callable;//可能是Handle；可能是命令
	public FutureCallable(CallableWithInfo<V> callable) {
		super(callable);
		this.callable=callable;
	}
	public CallableWithInfo<V> getCallable(){
		return this.callable;
	}
	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// Only a value that is actually returned gets logged; a timeout, cancellation or failed
		// task throws before the log line.
		V ret=super.get(timeout, unit);
		KDebugLog.info("return="+ret);
		return ret;
	}
	@Override
	public V get() throws InterruptedException, ExecutionException {
		V ret=super.get();
		KDebugLog.info("return="+ret);
		return ret;
	}
	@Override
	public String toString() {
		return callable.toString();
	}
}
