/*
 * Runs sort tasks on one shared thread pool whose core and maximum sizes are read from system
 * properties once, when the class loads.
 */
package kd.bos.algo.dataset.store.flk.sort;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ThreadLifeCycleManager;

public class SortThreadPools {

	private static int coreThreads=12;
	private static int maxThreads=64;
	static {
		String s=System.getProperty("algo.sort.thread.coreThreads");
		if(s!=null) {
			coreThreads = Integer.parseInt(s);
		}
		s=System.getProperty("algo.sort.thread.maxThreads");
		if(s!=null) {
			maxThreads = Integer.parseInt(s);
		}
	}
	private static String poolName="Algo-Sort-Pool";
	private static final AtomicInteger atomicInteger = new AtomicInteger(0);
	/**
	 * A SynchronousQueue holds no tasks, so each task goes straight to an idle thread or a new
	 * one. Once maxThreads threads are busy, execute rejects the task. Threads above coreThreads
	 * end after 60 idle seconds.
	 */
	private static ExecutorService pools= new ThreadPoolExecutor(coreThreads, maxThreads, 60L,TimeUnit.SECONDS,
	        new SynchronousQueue<Runnable>(),new ThreadFactory() {
	        	@Override
	        	public Thread newThread(Runnable r) {
	                return new Thread(r,poolName + "-" + atomicInteger.incrementAndGet());
	            }
	        });


	
	public static void execute(Runnable r) {
		// The runnable returned by wrapRunnable is what gets queued, not the caller's object.
		r=ThreadLifeCycleManager.wrapRunnable(r);
		pools.execute(r);
	}
}
