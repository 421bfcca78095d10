/*
 * Snapshot buffer shared by two threads: append adds under a lock on the list, and drain copies
 * and empties it under that same lock, so each snapshot comes out of exactly one drain.
 */
package kd.bos.monitor.threadcpu;

import java.util.ArrayList;
import java.util.List;

public class CpuAccumulator implements Accumulator {

	private List<ThreadCpuInfoArray> record=new ArrayList<>();
	
	@Override
	public boolean append(ThreadCpuInfoArray snap) {
		 synchronized(record) {
			 record.add(snap);
		 }
		 return true;
	}

	@Override
	public List<ThreadCpuInfoArray> drain() {
		List<ThreadCpuInfoArray> copy=new ArrayList<>();
		synchronized(record) {
		   copy.addAll(record);
		   record.clear();
		   
		}
		return copy;
		
	}

}
