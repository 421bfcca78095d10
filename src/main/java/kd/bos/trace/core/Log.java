package kd.bos.trace.core;

/**
 * An event recorded on a span at a time in epoch milliseconds.
 */
public class Log {
	private final long timestamp;
	private final String event;

	public Log(long timestamp, String event) {
		this.timestamp = timestamp;
		this.event = event;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getEvent() {
		return event;
	}
}
