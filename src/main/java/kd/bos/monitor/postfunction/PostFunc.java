package kd.bos.monitor.postfunction;

/**
 * A function started once after the monitor server is up.
 */
public interface PostFunc {

	void start();
}
