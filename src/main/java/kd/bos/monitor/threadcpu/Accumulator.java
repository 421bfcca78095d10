/*
 * Buffers thread CPU snapshots from a producer until a consumer drains them.
 */
package kd.bos.monitor.threadcpu;

import java.util.List;

public interface Accumulator {
	
	boolean append(ThreadCpuInfoArray snap);
	
	List<ThreadCpuInfoArray> drain();
}
