/*
 * Opens every executor at construction, while its own iterator methods report no rows. FetchThread
 * double-buffers one executor on its own thread: the consumer reads from cachedRows while the
 * thread fills fetchingRows in batches of up to fetchSize persisted rows, and each finished batch
 * signals allFetchingCondition. NextResult tells the caller whether it got a row, reached the end,
 * or must wait for a fetch in progress.
 */
package kd.bos.algo.dataset.input;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.algo.AlgoException;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.InnerRowIterator;

public class InputExecutorsRowIterator extends InnerRowIterator {
	
	private InputExecutor[] executors;

	public InputExecutorsRowIterator(InputExecutor[] executors) {
		this.executors = executors;
		init();
	}
	

	private void init() {
		for(InputExecutor executor : executors) {
			executor.open();
		}
	}

	@Override
	protected boolean _hasNext() {
		return false;
	}

	@Override
	protected Row _next() {
		
		return null;
	}
	
	//pull async
	static class NextResult {
		Row row;
		boolean eof;
		boolean fetching;
		NextResult(Row row){
			this.row = row;
		}
		
		NextResult(Row row, boolean eof, boolean fetching){
			this.row = row;
			this.eof = eof;
			this.fetching = fetching;
		}
		
		/**
		 * Shared instances that carry no row, returned for end of input and for a fetch in
		 * progress.
		 */
		static NextResult EOF = new NextResult(null, true, false);
		static NextResult FETCHING = new NextResult(null, false, true);
	}
	
	private ReentrantLock allFetchingLock = new ReentrantLock();
	private Condition allFetchingCondition = allFetchingLock.newCondition();
	
	private int fetchSize = 1000;
	
	class FetchThread implements Runnable {
		
		private InputExecutor executor;
		private ArrayList<Row> cachedRows = null;
		private ArrayList<Row> fetchingRows = new ArrayList<>();
		private boolean fetchEof = false;
		private boolean fetching = false;
		private ReentrantLock lock = new ReentrantLock();
		private Condition condition = lock.newCondition();
		
		FetchThread(InputExecutor executor){
			this.executor = executor;
			// The thread is started from inside the constructor, as soon as the object is built.
			new Thread(this, "Algo-Input-FetchThread-" + THREADID++).start();
		}

		@Override
		public void run() {
			executor.open();
			try{
				lock.lock();
				// Holds the lock except while waiting, so each fetch runs only after a doFetch
				// signal. The loop ends at end of input or once an exception is stored.
				while((!fetchEof) && (fetchException == null)) {
					try {
						condition.await();
					} catch (InterruptedException e) {
					}
					fetch();
				}
			}finally {
				lock.unlock();
			}
		}
		
		int pos = 0;
		private Exception fetchException;
		
		public NextResult next() {
			// A fetch error surfaces on the consumer's next call, wrapped in AlgoException unless
			// it already is one.
			if(fetchException != null) {
				if(fetchException instanceof AlgoException) {
					throw (AlgoException)fetchException;
				}
				throw new AlgoException(fetchException);
			}
			if(fetching) {
				return NextResult.FETCHING;
			}
			if(fetchEof && (fetchingRows == null)) {
				//输出eof
				return NextResult.EOF;
			}
			// If the cache is empty, a completed batch is swapped in and read from position 0;
			// otherwise a fetch is requested and FETCHING is returned.
			if(cachedRows == null) {
				if(fetchingRows != null) {
					cachedRows = fetchingRows;
					fetchingRows = null;
					pos = 0;
					return nextFromCache();
				}
				fetching = true;
				doFetch();
				return NextResult.FETCHING;
			}
			
			if(pos < cachedRows.size()) {
				return nextFromCache();
			}else {
				//trigger to fetch
				cachedRows = null;
				fetching = true;
				doFetch();
				return NextResult.FETCHING;
			}
		}

		private void doFetch() {
			try {
				lock.lock();
				condition.signal();
			}finally {
				lock.unlock();
			}
			
		}

		private NextResult nextFromCache() {
			return new NextResult(cachedRows.get(pos++));
		}

		private void fetch() {
			//notice for fetch all finished thread
			try {
				fetching = true;
				int count = 0;
				fetchingRows = new ArrayList<>();
				// count++ compares before incrementing, so counts 0 through 999 pass and at most
				// 1000 rows are read per batch.
				while((count++) < fetchSize) {
					if(!executor.hasNext()) {
						fetchEof = true;
						break;
					}
					Row row = ((AbstractRow)executor.next()).persist();
					fetchingRows.add(row);
				}
			}catch(Exception e) {
				// A failure also ends input, so next reports the exception instead of requesting
				// another fetch.
				fetchEof = true;
				fetchException = e;
			}finally {
				// Cleared and signalled in finally, so waiters wake whether the batch ended
				// normally, at end of input or on error.
				fetching = false;
				try {
					allFetchingLock.lock();
					allFetchingCondition.signal();
				}finally {
					allFetchingLock.unlock();
				}
			}
		}
	}
	
	private static int THREADID = 0;

}
