/*
 * Reads os.name once, at class load, and reports whether it contains "linux", ignoring case.
 */
package kd.bos.monitor.threadcpu;

public class OSinfo {

	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isLinux() {
		return OS.contains("linux");
	}
}
