/*
 * Contract for a pool that runs Runnables with or without a RequestContext, submits Callables for
 * Futures, exposes its ExecutorService and can be closed.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {

	public void execute(Runnable runnable);

	public void executeIncludeRequestContext(Runnable runnable);

	public void executeIncludeRequestContext(Runnable runnable, RequestContext rc);

	public <T> Future<T> submit(Callable<T> task);
	
	public ExecutorService __getExecutorService();

	public void close();
}
