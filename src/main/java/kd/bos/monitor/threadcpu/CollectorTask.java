/*
 * Carries the target process id and an optional latch to each collector call; PerfCollectorService
 * passes a null latch.
 */
package kd.bos.monitor.threadcpu;

import java.util.concurrent.CountDownLatch;

public  class CollectorTask {
	
	private CountDownLatch count;
	private String pid;
	public CollectorTask(CountDownLatch count,String pid) {
		this.count=count;
		this.pid=pid;
	}
	public CountDownLatch getCount() {
		return count;
	}
	public String getPid() {
		return pid;
	}
	
}
