/*
 * Prints messages with the current thread to standard output, only when the system property
 * dev.log.sysout was true at class load.
 */
package kd.bos.script.jsengine.debug;

public class KDebugLog {
	private static final boolean dev_log_sysout=Boolean.getBoolean("dev.log.sysout");
	public static void info(String msg) {
		if(dev_log_sysout) {
			System.out.println(Thread.currentThread()+" ##"+msg);
		}
	}
}
