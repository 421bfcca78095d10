/*
 * Holds one thread's id, name and stack frames as given to the constructor; the frame array is
 * stored and returned without copying.
 */
package kd.bos.monitor.threadcpu;

public class  CollectorThreadInfo {
	
	private long tid=0;
	private String threadname;
	private StackTraceElement[] stes;
	public CollectorThreadInfo(long tid,String threadname,StackTraceElement[] stes) {
		this.tid=tid;
		this.threadname=threadname;
		this.stes=stes;
	}
	public long getTid() {
		return tid;
	}
	public String getThreadname() {
		return threadname;
	}
	public StackTraceElement[] getStes() {
		return stes;
	}
	

}
