/*
 * Creates and registers named thread pools in two process-wide registries: poolMap holds
 * ThreadPool wrappers and esPoolMap holds bare ExecutorServices, so one name can appear once in
 * each. Fixed pools use a 10,000-task bounded queue and cached pools a direct hand-off queue. Both
 * kinds name threads poolName-N, pass rejected tasks to WaitingRejectedHandler and are wrapped by
 * ThreadLifeCycleManager. The new* methods throw when the name is already registered, while
 * getOrCreateFixedThreadPool returns the existing pool. The executeOnce methods instead start one
 * fresh thread per call, optionally under a RequestContext.
 */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;
import kd.bos.threads.impl.ThreadPoolImpl;

public class ThreadPools {

	private static Map<String, ThreadPool> poolMap = new ConcurrentHashMap<String, ThreadPool>();

	private static Map<String, ExecutorService> esPoolMap = new ConcurrentHashMap<String, ExecutorService>();

	/**
	 * 一次性执行
	 *
	 * @param runnable
	 */
	public static void executeOnce(String name, Runnable runnable) {
		// 用线程生命周期管理器包装runnable
		runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
		// A new, unpooled thread per call; it is neither registered nor reused.
		new Thread(runnable, name).start();
	}

	public static void executeOnceIncludeRequestContext(String name, Runnable runnable) {
		// The context is created here, in the caller's thread, at call time and handed to the new
		// thread.
		RequestContext rc = RequestContextCreator.createForThreadPool();
		executeOnceIncludeRequestContext(name, runnable, rc);
	}

	private static void executeOnceIncludeRequestContext(String name, Runnable runnable, RequestContext rc) {
		// The context wrapper sits inside the lifecycle wrapper, so lifecycle handling surrounds
		// the context-bearing run.
		runnable = new RequestContextRunnable(runnable, rc);
		// 用线程生命周期管理器包装runnable
		runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
		new Thread(runnable, name).start();
	}

	/**
	 * Names are checked only against esPoolMap; a ThreadPool of the same name in poolMap does not
	 * conflict.
	 */
	public static ExecutorService newExecutorService(String poolName, int nThreads) {
		if (poolName == null) {
			throw new RuntimeException("poolName can`t be null");
		}
		synchronized (esPoolMap) {
			ExecutorService pool = esPoolMap.get(poolName);
			if (pool == null) {
				pool = createFixedThreadPool(poolName, nThreads);
				esPoolMap.put(poolName, pool);
				return pool;
			} else {
				throw new RuntimeException(
						"thread pool of " + poolName + " has been created ,please choose another pool name .");
			}
		}
	}

	/**
	 * Synchronized on the class and on poolMap; an existing pool is returned as it is, even if nThreads differs
	 * from the one asked for.
	 */
	public static synchronized ThreadPool getOrCreateFixedThreadPool(String poolName, int nThreads) {
		synchronized (poolMap) {
			ThreadPool pool = poolMap.get(poolName);
			if (pool == null) {
				pool = new ThreadPoolImpl(createFixedThreadPool(poolName, nThreads));
				poolMap.put(poolName, pool);
			}
			return pool;
		}
	}

	/**
	 * Unlike getOrCreateFixedThreadPool, a second call with a registered name throws instead of
	 * returning the pool.
	 */
	public static ThreadPool newFixedThreadPool(String poolName, int nThreads) {
		synchronized (poolMap) {
			ThreadPool pool = poolMap.get(poolName);
			if (pool == null) {
				pool = new ThreadPoolImpl(createFixedThreadPool(poolName, nThreads));
				poolMap.put(poolName, pool);
				return pool;
			} else {
				throw new RuntimeException(
						"thread pool of " + poolName + " has been created ,please choose another pool name .");
			}
		}
	}

	/**
	 * Core and max size are equal with zero keep-alive, so the pool grows to nThreads and keeps
	 * them. Requests above 1000 are cut (1500 gives 1000), while zero or negative values reach
	 * ThreadPoolExecutor, which throws IllegalArgumentException. Once every thread is busy and
	 * 10,000 tasks wait, further tasks go to WaitingRejectedHandler.
	 */
	private static ExecutorService createFixedThreadPool(final String poolName, int nThreads) {
		if (nThreads > 1000) {
			nThreads = 1000;
		}
		int defaultQueueSize = 10000;
		return ThreadLifeCycleManager.wrapExecutorService(
				new ThreadPoolExecutor(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS,
						new LinkedBlockingQueue<Runnable>(defaultQueueSize), new ThreadFactory() {
							// 线程计数
							private AtomicInteger atomicInteger = new AtomicInteger(0);

							@Override
							public Thread newThread(Runnable r) {
								// The counter is per pool, so threads are named poolName-1,
								// poolName-2 and so on.
								return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
							}
						}, new WaitingRejectedHandler()));
	}

	public static ThreadPool newCachedThreadPool(String poolName) {
		return newCachedThreadPool(poolName, 0, 1000);
	}

	/**
	 * Out-of-range sizes are replaced, not rejected: maxThread outside 1..10000 becomes 1000 and
	 * coreThread outside 0..30 becomes 3, so (name, 50, 0) gives core 3 and max 1000.
	 */
	public static ThreadPool newCachedThreadPool(String poolName, int coreThread, int maxThread) {
		if (maxThread <= 0 || maxThread > 10000) {
			maxThread = 1000;
		}
		if (coreThread < 0 || coreThread > 30) {
			coreThread = 3;
		}
		if (poolName == null) {
			throw new RuntimeException("poolName can`t be null");
		}
		ThreadPool pool = poolMap.get(poolName);
		if (pool == null) {// 双重锁定，保证每个线程池只能创建一个实例，不然容易导致线程数量过多
			synchronized (poolMap) {
				pool = poolMap.get(poolName);
				if (pool == null) {
					pool = new ThreadPoolImpl(createCachedExecutorService(poolName, coreThread, maxThread));
					poolMap.put(poolName, pool);
					return pool;
				}
			}
		}
		// Reached whenever the name is already in poolMap, whether found by the unlocked read or
		// by the check inside the lock.
		throw new RuntimeException(
				"Thread pool of " + poolName + " has been created ,please choose another pool name.");
	}

	public static ExecutorService newCachedExecutorService(String poolName) {
		return newCachedExecutorService(poolName, 0, 1000);
	}

	public static ExecutorService newCachedExecutorService(String poolName, int coreThread, int maxThread) {
		if (maxThread <= 0 || maxThread > 10000) {
			maxThread = 1000;
		}
		// Here a coreThread of 0 is also replaced by 3, so newCachedExecutorService(name) gets 3
		// core threads while newCachedThreadPool(name) keeps 0.
		if (coreThread <= 0 || coreThread > 30) {
			coreThread = 3;
		}
		if (poolName == null) {
			throw new RuntimeException("poolName can`t be null");
		}
		ExecutorService pool = esPoolMap.get(poolName);
		if (pool == null) {// 双重锁定，保证每个线程池只能创建一个实例，不然容易导致线程数量过多
			synchronized (esPoolMap) {
				pool = esPoolMap.get(poolName);
				if (pool == null) {
					pool = createCachedExecutorService(poolName, coreThread, maxThread);
					esPoolMap.put(poolName, pool);
					return pool;
				}
			}
		}
		throw new RuntimeException(
				"Thread pool of " + poolName + " has been created ,please choose another pool name.");
	}

	/**
	 * SynchronousQueue holds no tasks: each submission needs an idle thread or a new one up to
	 * maxThread, otherwise it goes to WaitingRejectedHandler. Threads above coreThread end after
	 * 60 idle seconds.
	 */
	private static ExecutorService createCachedExecutorService(final String poolName, int coreThread, int maxThread) {
		return ThreadLifeCycleManager.wrapExecutorService(new ThreadPoolExecutor(coreThread, maxThread, 60L,
				TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
			// 线程计数
			private AtomicInteger atomicInteger = new AtomicInteger(0);

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
			}
		}, new WaitingRejectedHandler()));
	}
}
