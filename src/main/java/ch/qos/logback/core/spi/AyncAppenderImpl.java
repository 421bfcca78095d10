/*
 * Hands logging events from each calling thread to a queue for that thread, and lets three daemon
 * worker threads feed them to the appenders later. doAppend stores each event together with the
 * appender list and the thread's "rcinfo" map, adds it to a shared total and offers that thread's
 * AppendTask to setqueue. A worker polls the task and drains the queue, restoring rcinfo around
 * each append. The shared total drives load shedding, and a ThreadEndClear listener drops the
 * queue and task of any thread id missing from the set it receives.
 */
package ch.qos.logback.core.spi;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.Appender;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.thread.ThreadEndClear;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.async.SetQueue;

public class AyncAppenderImpl {

	private CopyOnWriteArrayList appenderList;
	/**
	 * Keyed by caller thread id; a queue is drained only under its own lock, so one thread's
	 * events reach the appenders in the order they were logged.
	 */
	private static Map<Long, ConcurrentLinkedQueue> threadEventsMaps = new ConcurrentHashMap<Long, ConcurrentLinkedQueue>();
	private static Map<Long, AyncAppenderImpl.AppendTask> runnableMaps = new ConcurrentHashMap<Long, AyncAppenderImpl.AppendTask>();
	private static SetQueue<AppendTask> setqueue = new SetQueue<>();
	private static final int maxqueuesize = Integer.getInteger(
			"logback.async.maxqueuesize", 20000);
	/**
	 * Number of events queued across all threads; it rises on enqueue, falls on each poll or
	 * clear, and is what maxqueuesize is checked against.
	 */
	private static AtomicInteger totalEventCount = new AtomicInteger(0);
	static {
		// Workers sleep 10 ms when setqueue yields nothing; on any Throwable they publish the
		// stack trace as a system property and back off 100 ms instead of exiting.
		for (int i = 0; i < 3; i++) {
			Thread t = new Thread(()-> {
				while(true) {
					try {
						AppendTask runnable=setqueue.poll();
						if(runnable==null){
							LockSupport.parkNanos(10000000);
							continue;
						}
						runnable.run();
					}catch (Throwable e) {
						StringWriter sw=new StringWriter();
						PrintWriter pw=new PrintWriter(sw);
						e.printStackTrace(pw);
						pw.flush();
						System.setProperty("monitor.logback.taskException", sw.toString());
						LockSupport.parkNanos(100000000);
					}

				}
			},"LogAyncAppender-"+i);
			t.setDaemon(true);
			t.start();
		}

		ThreadEndClear.addListener((threadidSet) -> {
			List<Long> remove = new ArrayList<>();
			threadEventsMaps.forEach((k, v) -> {
				if (!threadidSet.contains(k)) {
					remove.add(k);
				}
			});
			remove.forEach((k) -> {
				ConcurrentLinkedQueue q = threadEventsMaps.remove(k);
				if (q != null) {
					// Locking the queue keeps this subtraction from interleaving with a drain that
					// decrements the total event by event.
					synchronized (q) {
						totalEventCount.addAndGet(-1 * q.size());
						q.clear();
					}
				}
			});
			remove.clear();
			runnableMaps.forEach((k, v) -> {
				if (!threadidSet.contains(k)) {
					remove.add(k);
				}
			});
			remove.forEach((k) -> {
				runnableMaps.remove(k);
			});

		});
	}

	public AyncAppenderImpl(CopyOnWriteArrayList list) {
		this.appenderList = list;
	}

	public void doAppend(Object e) {
		long threadId = Thread.currentThread().getId();
		ConcurrentLinkedQueue eventLs = threadEventsMaps.get(threadId);
		if (eventLs == null) {
			// Double-checked under the map lock; the task is created alongside the queue, so the
			// runnableMaps lookups below find it.
			synchronized (threadEventsMaps) {
				eventLs = threadEventsMaps.get(threadId);
				if (eventLs == null) {
					eventLs = new ConcurrentLinkedQueue<>();
					runnableMaps.put(threadId, new AppendTask(threadId));
					threadEventsMaps.put(threadId, eventLs);
				}
			}
		}
		setqueue.putIfAbsent(runnableMaps.get(threadId));

		int eventCount = totalEventCount.get();
		if (eventCount < maxqueuesize) {
			// Past half the limit, events at INFO or below are dropped; with the default 20000, a
			// count of 10001 makes an INFO event return here while a WARN event is still queued.
			if (eventCount > maxqueuesize * 0.5) {
				if (e instanceof ILoggingEvent) {
					if (((ILoggingEvent) e).getLevel().levelInt <= Level.INFO_INT) {
						return;
					}
				}
			}
			// The task is offered again after the event is added, because the offer at the top of
			// the method comes before the add.
			e = preSet(e);
			eventLs.add(new LogEvent(e));
			totalEventCount.incrementAndGet();
			setqueue.putIfAbsent(runnableMaps.get(threadId));
		} else {
			// With logback.async.log.block set, the caller waits in 30 ms steps until workers
			// bring the total under the limit; otherwise this thread's pending events are
			// discarded and the current one is not queued.
			if (Boolean.getBoolean("logback.async.log.block")) {
				while (totalEventCount.get() >= maxqueuesize) {
					LockSupport.parkNanos(30000000);
				}
				e = preSet(e);
				eventLs.add(new LogEvent(e));
				totalEventCount.incrementAndGet();
				setqueue.putIfAbsent(runnableMaps.get(threadId));
			} else {
				synchronized (eventLs) {
					int eventLsSize = eventLs.size();
					totalEventCount.addAndGet(-1 * eventLsSize);
					eventLs.clear();
				}
			}
		}
	}

	private Object preSet(Object e) {
		if (e instanceof LoggingEvent) {
			LoggingEvent loggingEvent = (LoggingEvent) e;
			loggingEvent.getCallerData();
			loggingEvent.getThreadName();
			//在记录日志的线程上预先获取调用者数据和线程名
			String msg = loggingEvent.getMessage();
			String formatMsg=loggingEvent.getFormattedMessage();
			// A message longer than log.maxlength (default 10240) is cut through LoggingEvent's
			// private fields; for example, 12000 characters become the first 10240 plus seven
			// dots, and the formatted message is built from the full text before both are
			// overwritten.
			int maxlength = Integer.getInteger("log.maxlength", 10240);
			if (msg != null && msg.length() > maxlength) {
				try {
					Field f = LoggingEvent.class.getDeclaredField("message");
					f.setAccessible(true);
					msg = msg.substring(0, maxlength) + ".......";
					f.set(loggingEvent, msg);

					formatMsg = formatMsg.substring(0, maxlength) + ".......";
					f = LoggingEvent.class.getDeclaredField("formattedMessage");
					f.setAccessible(true);
					f.set(loggingEvent, formatMsg);

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return e;
	}

	// 保存事件和事件处理链的上下文
	private class LogEvent {
		Object event;
		Map<String, String> taginfo;
		/**
		 * The appender list is captured when the event is created, so the worker appends to the
		 * list of the instance that accepted the event.
		 */
		CopyOnWriteArrayList appenders = appenderList;

		LogEvent(Object o) {
			this.event = o;
			// Keeps the caller thread's rcinfo map by reference so the worker can restore it when
			// appending.
			this.taginfo = (Map) ThreadTruck.get("rcinfo");
		}
	}

	class AppendTask {

		long threadid;
		AppendTask(long threadid){
			this.threadid=threadid;
		}
		/**
		 * Drains at most the number of events present at entry, so events added meanwhile wait for
		 * a later run; holding the queue lock keeps clears from interleaving with the drain and
		 * the count.
		 */
		public void run() {
			ConcurrentLinkedQueue<Object> eventLs = threadEventsMaps.get(threadid);
			if (eventLs != null && eventLs.size() > 0) {
				synchronized (eventLs) {
					if (eventLs != null && eventLs.size() > 0) {
						// 输出前按事件恢复记录时线程上下文中的rcinfo
						int size = eventLs.size();
						Map<String, String> taginfo = null;
						for (int i = 0; i < size; i++) {
							LogEvent le = (LogEvent) eventLs.poll();
							if (le == null) {
								break;
							}
							totalEventCount.decrementAndGet();
							// rcinfo is only changed when the next event carries a different map
							// reference, so a run of events from one context sets it once.
							if (le.taginfo != taginfo) {
								taginfo = le.taginfo;
								if (taginfo == null) {
									ThreadTruck.remove("rcinfo");
								} else {
									ThreadTruck.put("rcinfo", taginfo);
								}
							}
							for (Object appender : le.appenders) {
								((Appender) appender).doAppend(le.event);
							}
						}
					}
				}
				// Clears rcinfo so the worker does not carry the last caller's context into its
				// next task.
				ThreadTruck.remove("rcinfo");
			}
			
		}
		
	}
}
