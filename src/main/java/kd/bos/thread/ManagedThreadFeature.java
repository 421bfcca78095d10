package kd.bos.thread;

/**
 * A thread is managed while it runs between ThreadLifeCycleManager.start() and end().
 */
public class ManagedThreadFeature {

	public static boolean isManaged() {
		return ThreadLifeCycleManager.isStarted();
	}

}
