/*
 * Wraps a row iterator to time how long it takes to consume. The first next starts a shared global
 * timer and a per-name timer. Timing stops when hasNext first returns false or afterClosed runs,
 * whichever comes first, and the stoped flag keeps either path from stopping the timers twice.
 */
package kd.bos.algo.metrics;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;

public class MetricIterator implements Iterator<Row>, DataSet.Listener {
	private Iterator<Row> inner;
	private String name;
	private static String iteratorTimeName = "kd.metrics.algo.dataset.iterator.timer";
	private static Timer timer = MetricSystem.timer(iteratorTimeName);
	/**
	 * Shared across instances, so each data set name maps to one timer whose metric name is the
	 * base name plus a dot and the name.
	 */
	private static ConcurrentHashMap<String,Timer> timersByName = new ConcurrentHashMap<>();
	private Timer timerByName = null;
	
	private Timer.Context context = null;
	private Timer.Context contextByName = null;
	private boolean stoped = false;
	
	public MetricIterator(String name, Iterator<Row> inner )
	{
		this.name = name;
		this.inner = inner;
		this.timerByName = getTimerByName(name);
	}
	
	private Timer getTimerByName(String name)
	{
		Timer timer = timersByName.get(name);
		if(timer != null)
		{
			return timer;
		}
		timer = MetricSystem.timer(iteratorTimeName + "." + name);
		timersByName.putIfAbsent(name, timer);
		return timer;
	}
	
	@Override
	public boolean hasNext() {
		boolean hasMore = inner.hasNext();
		// An iterator that is exhausted without next ever being called has no context, so nothing
		// is timed.
		if(! hasMore && context != null && ! stoped)
		{
			context.stop();
			this.contextByName.stop();
			stoped = true;
		}
		
		return hasMore;
	}

	@Override
	public Row next() {
		if(context == null)
		{
			context = timer.time();
			this.contextByName = this.timerByName.time();
		}
		return inner.next();
	}

	@Override
	public void afterClosed() {
		if(context != null && ! stoped)
		{
			context.stop();
			this.contextByName.stop();
			stoped = true;
		}
	}

}
