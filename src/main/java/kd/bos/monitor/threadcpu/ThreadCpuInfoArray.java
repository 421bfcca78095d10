/*
 * One sampling round: a sequence id, a yyyyMMddHHmmss time text and the per-thread rows, stored as
 * given.
 */
package kd.bos.monitor.threadcpu;

import java.util.List;

public class ThreadCpuInfoArray {
	
	private int id;
	
	private String time;
	private List<ThreadCpuInfo> data;
	public int getId() {
		return id;
	}
	public String getTime() {
		return time;
	}
	public List<ThreadCpuInfo> getData() {
		return data;
	}
	public ThreadCpuInfoArray(int id,String time,List<ThreadCpuInfo> data) {
		this.id=id;
		this.time=time;
		this.data=data;
	}
}
