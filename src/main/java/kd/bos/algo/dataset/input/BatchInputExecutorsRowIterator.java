/*
 * Reads rows from several input executors in parallel. Up to four producer threads take executors
 * from a shared job queue and push their rows into a bounded queue that the caller drains. The
 * last producer to finish sets eof, and any producer throwable is stored and rethrown by _hasNext
 * once all producers are done. close only sets a flag, which producers and the consumer check
 * between steps.
 */
package kd.bos.algo.dataset.input;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.algo.AlgoException;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.thread.ThreadLifeCycleManager;

public class BatchInputExecutorsRowIterator extends InnerRowIterator {
	
	private InputExecutor[] executors;
	private LinkedBlockingQueue<InputExecutor> jobs = new LinkedBlockingQueue<InputExecutor>();
	private LinkedBlockingQueue<Row> rowQueue = new LinkedBlockingQueue<>(1000);
	private volatile boolean eof;
	private volatile boolean closed;
	private volatile Throwable error;
	
	private AtomicInteger threadCount;
	private static int ID = 0;
	
	private boolean started = false;
	private CountDownLatch startLatch;
	
	private ReentrantLock lock = new ReentrantLock();
	private Condition NOTEMPTY = lock.newCondition();

	public BatchInputExecutorsRowIterator(InputExecutor[] executors) {
		this.executors = executors;
		init();
	}
	
	private void init() {
		for(InputExecutor executor : executors) {
			executor.open();
			jobs.add(executor);
		}
		
		// Thread count is the smaller of 4 and the executor count. For example, 10 executors get 4
		// threads and 2 executors get 2, and each thread takes another executor from jobs when its
		// current one runs dry.
		threadCount = new AtomicInteger(executors.length > 4? 4 : executors.length);
		startLatch = new CountDownLatch(threadCount.get());
		for(int i = 0, n = threadCount.get(); i < n; ++i) {
			Runnable r = new MyRunnable();
			r = ThreadLifeCycleManager.wrapRunnable(r);
			Thread thread = new Thread(r, "Algo-Input-" + ID++);
			thread.start();
		}
	}
	
	@Override
	protected boolean _hasNext() {
		if(!started ) {
			try {
				// On the first call only, waits until every producer thread has started running.
				startLatch.await();
			} catch (InterruptedException e) {
				 throw new AlgoException(e);
			}
			started = true;
		}
		
		// rows already queued are still delivered after the producers finished
		if(closed || ((eof || threadCount.get() == 0) && rowQueue.isEmpty() && error == null))return false;
		
		while(rowQueue.isEmpty()) {
			if(closed){
				return false;
			}
			// Once the producers have finished, a producer's error is rethrown; otherwise the answer
			// depends only on what is still queued.
			if(eof || (threadCount.get() == 0)){
				if(error != null) throw new AlgoException(error);
				return !rowQueue.isEmpty();
			}
			try {
				lock.lock();
				// The wait is timed, so eof, closed and new rows are rechecked at least once a
				// second even if a signal is missed.
				NOTEMPTY.await(1, TimeUnit.SECONDS);
			}catch (InterruptedException e) {
			}finally {
				lock.unlock();
			}
		}
		return true;
	}

	@Override
	protected Row _next() {
		return rowQueue.poll();
	}
	
	class MyRunnable implements Runnable {

		@Override
		public void run() {
			startLatch.countDown();
			try {
			while((!closed) && (!eof)) {
				InputExecutor executor = jobs.poll();
				if(executor == null)break;
				while((!closed) && (!eof) && executor.hasNext()) {
					try {
						Row row = executor.next();
						// Retries the offer every second while the queue is full, so a close is
						// noticed even after the consumer has stopped reading.
						while(!closed && !rowQueue.offer(row, 1, TimeUnit.SECONDS)) {
						}
						try {
							lock.lock();
							NOTEMPTY.signalAll();
						}finally {
							lock.unlock();
						}
					} catch (InterruptedException e1) {
					}
				}
			}
			
			} catch (Throwable t) {
				error = t;
			} finally {
			// Runs on normal end, on error or on close; only the thread that brings the count to
			// zero sets eof.
			int count = threadCount.decrementAndGet();
			if(count == 0) {
				eof = true;
			}
			}
		}
		
	}

	public void close() {
		closed = true;
	}
}
