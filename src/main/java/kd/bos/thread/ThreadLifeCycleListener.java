package kd.bos.thread;

/**
 * Told when a managed thread starts and ends a unit of work (ThreadLifeCycleManager).
 */
public interface ThreadLifeCycleListener {

	void start();

	void end();

}
