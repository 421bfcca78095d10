/*
 * Writes trace lines to standard error only when the system property Script.trace.enable is true
 * at class load. Each line carries a global counter and the thread name, e.g. "#3/main msg".
 */
package kd.bos.script;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 脚本追踪类
 *
 */
public class ScriptTracker {
	public static final AtomicLong scriptExecutorSeq = new AtomicLong();
	
	private static AtomicLong seq = new AtomicLong();
	
	private static final String on_config_key = "Script.trace.enable";
	private static boolean on = false;
	static {
		on = Boolean.getBoolean(on_config_key);
	}
	
	public static void track(String msg) {
		if(!on) {
			return;
		}
		log(msg);
	}
	
	private static void log(String msg) {
		System.err.println(
				"#" +
				seq.incrementAndGet() +
				"/" +
				Thread.currentThread().getName() +
				" "+
				msg);
	}
	
	static long scriptExecutorSeq(){
		return scriptExecutorSeq.incrementAndGet();
	}

	public static boolean on() {
		return on;
	}
}
