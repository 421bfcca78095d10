/*
 * Receives a step result with its executor; peek, poll with a timeout and take hand step results
 * back.
 */
package kd.bos.script.debug;

import java.util.concurrent.TimeUnit;

/**
 * 提供调试单步数据的处理 ：回退功能
 *
 */
public interface DebugStepBack {
	
	public void onStepBack(DebugResult lastResult, DebugExecutor debugExecutor);
	
	public DebugResult peek();
	
	public DebugResult poll(long timeout, TimeUnit unit);
	
	public DebugResult take();

}
