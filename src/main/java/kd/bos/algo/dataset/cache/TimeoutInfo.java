package kd.bos.algo.dataset.cache;

/**
 * Timeout of a cached data set, in milliseconds, and when it was written.
 */
public class TimeoutInfo {
	private int timeout;
	private long createTime;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public boolean isTimeout() {
		return System.currentTimeMillis() > createTime + timeout;
	}
}
