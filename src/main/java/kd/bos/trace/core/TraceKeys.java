package kd.bos.trace.core;

/**
 * Tag names the instrumentation writes.
 */
public class TraceKeys {
	private final Async async = new Async();

	public Async getAsync() {
		return async;
	}

	/**
	 * Tags of tasks run on another thread, e.g. "thread" holds the executing thread's name.
	 */
	public static class Async {
		private String prefix = "";
		private String threadNameKey = "thread";

		public String getPrefix() {
			return prefix;
		}

		public String getThreadNameKey() {
			return threadNameKey;
		}
	}
}
