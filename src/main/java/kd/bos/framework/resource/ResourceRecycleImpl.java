/*
 * Runs one task, a Runnable class loaded by name, on a private single-thread scheduler at a fixed
 * rate. The constructor only builds the executor. start loads and instantiates the class and
 * schedules it. stop shuts the executor down so no further runs begin.
 */
package kd.bos.framework.resource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceRecycleImpl {

	private String runnerClassName;
	private String threadName;
	private int interval;
	private ScheduledExecutorService es;

	public ResourceRecycleImpl(String runnerClassName, String threadName,int interval) {
		this.runnerClassName=runnerClassName;
		this.threadName=threadName;
		this.interval=interval;
		// Threads are named threadName plus a counter starting at 1, so a task named "cleaner"
		// runs on "cleaner1".
		es = Executors.newSingleThreadScheduledExecutor(new ThreadFactory(){
			private AtomicInteger atomicInteger = new AtomicInteger(0);  
			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, threadName+atomicInteger.incrementAndGet());
			}

		});
	}

	public void start() throws Exception {
		Class<?> c = Class.forName(runnerClassName);
		Runnable instance = (Runnable)c.newInstance();
		// The first run comes after 30 seconds, then one every interval seconds. interval must be
		// positive or scheduling throws.
		es.scheduleAtFixedRate(instance, 30, interval, TimeUnit.SECONDS);
	}

	public void stop() {
		try {
			es.shutdown();
		}catch(Exception e) {}
	}
	
	
}
