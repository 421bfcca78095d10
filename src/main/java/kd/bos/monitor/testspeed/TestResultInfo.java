package kd.bos.monitor.testspeed;

/**
 * One speed test result: milliseconds taken, -1 when unfinished in time, 0 when it failed.
 */
public class TestResultInfo {
	private String name;
	private String des;
	private volatile long timestap;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDes() {
		return des;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public long getTimestap() {
		return timestap;
	}

	public void setTimestap(long timestap) {
		this.timestap = timestap;
	}
}
