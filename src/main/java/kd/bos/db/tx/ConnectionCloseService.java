/*
 * Closes JDBC connections asynchronously on a fixed pool through one static instance, so callers
 * of close never wait for Connection.close to finish.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 独立的关闭连接的线程池
 */
class ConnectionCloseService {
	private static final Log log = LogFactory.getLog(ConnectionCloseService.class);
	
	private static final ConnectionCloseService self = new ConnectionCloseService();
	
	static void close(Connection con) {
		self.submit(con);
	}
	
	private static final AtomicInteger threadNumber = new AtomicInteger(1);
	
	/**
	 * Core and maximum sizes are both eight with an unbounded queue, so the pool stays at eight
	 * threads and extra closes simply wait in the queue.
	 */
	private ThreadPoolExecutor ex = new ThreadPoolExecutor(8, 8, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
			r -> new Thread(r, "pool-connectionclosedservice-thread-" + threadNumber.getAndIncrement()));
	
	void submit(Connection con) {
		ex.submit(()->{
			try {
				con.close();
			} catch (Exception e) {
				// Failures are only logged, because nobody keeps the returned future.
				log.error("Connection close error: " + e.getMessage(), e);
			}
		});
	}
}
