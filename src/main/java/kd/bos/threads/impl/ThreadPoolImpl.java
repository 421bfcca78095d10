/*
 * Adapts an ExecutorService to ThreadPool. Plain tasks go straight to the executor, while
 * executeIncludeRequestContext wraps each task in a RequestContextRunnable carrying a given
 * context or a freshly copied one.
 */
package kd.bos.threads.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {

	private final ExecutorService executorService;

	public ThreadPoolImpl(ExecutorService executorService) {
		this.executorService = executorService;
	}

	@Override
	public void execute(Runnable runnable) {
		executorService.execute(runnable);
	}

	/**
	 * The caller's request context is copied now and restored on the pool thread.
	 */
	@Override
	public void executeIncludeRequestContext(Runnable runnable) {
		executeIncludeRequestContext(runnable, RequestContextCreator.createForThreadPool());
	}

	@Override
	public void executeIncludeRequestContext(Runnable runnable, RequestContext rc) {
		executorService.execute(new RequestContextRunnable(runnable, rc));
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		return executorService.submit(task);
	}

	@Override
	public ExecutorService __getExecutorService() {
		// Exposes the raw executor, so tasks sent through it skip the request-context wrapping.
		return executorService;
	}

	@Override
	public void close() {
		// shutdown lets queued tasks finish and only refuses new ones; it does not wait for them.
		executorService.shutdown();
	}
}
