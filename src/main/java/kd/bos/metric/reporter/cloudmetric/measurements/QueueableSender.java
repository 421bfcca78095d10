package kd.bos.metric.reporter.cloudmetric.measurements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Queues measures and hands them to doSend in batches: when the queue is full, when the oldest
 * queued measure is older than maxCacheTime milliseconds (0: no age limit), on flush and on close.
 * A batch doSend refuses stays queued for the next try.
 */
public abstract class QueueableSender extends AbstractSender {
	private final BlockingQueue<Measure> measures;
	private final long maxCacheTime;
	private long firstQueuedTime;

	public QueueableSender(int queueSize) {
		this(queueSize, 0);
	}

	public QueueableSender(int queueSize, int maxCacheTime) {
		this.measures = new ArrayBlockingQueue<>(queueSize);
		this.maxCacheTime = maxCacheTime;
	}

	@Override
	public synchronized void send(Measure m) {
		if (m == null) {
			return;
		}
		if (measures.isEmpty()) {
			firstQueuedTime = System.currentTimeMillis();
		}
		if (!measures.offer(m)) {
			flush();
			measures.offer(m);
		}
		if (measures.remainingCapacity() == 0
				|| (maxCacheTime > 0 && System.currentTimeMillis() - firstQueuedTime >= maxCacheTime)) {
			flush();
		}
	}

	@Override
	public synchronized void flush() {
		if (measures.isEmpty()) {
			return;
		}
		List<Measure> batch = new ArrayList<>(measures);
		if (doSend(batch)) {
			measures.removeAll(batch);
			firstQueuedTime = System.currentTimeMillis();
		}
	}

	@Override
	public void close() {
		flush();
	}

	protected abstract boolean doSend(Collection<Measure> measures);
}
