/*
 * Starts the framework lifecycle, runs an optional callback, then parks the calling thread on a
 * one-count latch that only the shutdown hook releases, after stopping the lifecycle.
 */
package kd.bos.service.starter;

import java.util.concurrent.CountDownLatch;

import kd.bos.framework.lifecycle.LifecycleManager;

/**
 * <h1>  服务启动
 * 
 */
public class Starter {
	/**
	 * <h1>   通用初始化
	 */
	public static void startCommon() {
		start();
	}
	/**
	 * <h1>  无回调启动
	 */
	public static void start() {
		start(null);
	}
	/**
	 * <h1>  启动生命周期并阻塞到进程关闭
	 * @param cb 启动后回调，可为null
	 */
	public static void start(final StarterCallback cb) {
		final CountDownLatch downLatch = new CountDownLatch(1);
		LifecycleManager.start();
		if(cb != null){
			cb.call();
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					LifecycleManager.stop();
				} finally {
					downLatch.countDown();
				}
			}
		});

		// Looping on the count keeps the thread parked when await is interrupted, because every
		// Throwable from await is swallowed.
		while (downLatch.getCount() > 0) {
			try {
				downLatch.await();
			} catch (Throwable e) {
			}
		}
	}

}
