package kd.bos.thread;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Every minute (thread.endclear.interval ms) a daemon thread hands the ids of the live threads to
 * the listeners, so they can drop what they keep for threads that have ended.
 */
public class ThreadEndClear {

	private static final List<Consumer<Set<Long>>> listeners = new CopyOnWriteArrayList<>();

	private static final long interval = Long.getLong("thread.endclear.interval", 60000L);

	static {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(interval);
					Set<Long> ids = new HashSet<>();
					for (Thread live : Thread.getAllStackTraces().keySet()) {
						ids.add(live.getId());
					}
					for (Consumer<Set<Long>> listener : listeners) {
						listener.accept(ids);
					}
				} catch (InterruptedException e) {
					return;
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}, "ThreadEndClear");
		t.setDaemon(true);
		t.start();
	}

	public static void addListener(Consumer<Set<Long>> listener) {
		listeners.add(listener);
	}

}
