/*
 * Holds breakpoint lines per script name. Lines sent by the client are kept in a set. Once the
 * script's executing flag array is registered, each change is copied into it. The array is held by
 * reference, so writes are seen by whoever shares it.
 */
package kd.bos.script.jsengine.debug;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KBreakPoints {
	class BreakPoint{
		Set<Integer> clientSetted=new HashSet<>();//客户端设定或删除
		boolean[] executing=null;
		
		/**
		 * Rewrites every slot from the set. With a length-5 array and lines {2, 7}, only index 2
		 * becomes true, and 7 is outside the array and is dropped. A null array means nothing is
		 * synced yet.
		 */
		private void trySyncToExecuting() {
			if(executing==null) {
				return;
			}
			int n=executing.length;
			for(int i=0;i<n;i++) {
				executing[i]=clientSetted.contains(i);
			}
		}
	}
	
	private Map<String,BreakPoint> breakPointMap=new ConcurrentHashMap<>();
	
	private BreakPoint getOrCreate(String scriptName) {
		BreakPoint bp=breakPointMap.get(scriptName);
		// If two threads create the same script's record at once, putIfAbsent keeps one of them
		// and the other thread adopts it.
		if(bp==null) {
			bp=new BreakPoint();
			BreakPoint existing=breakPointMap.putIfAbsent(scriptName, bp);
			if(existing!=null) {
				bp=existing;
			}
		}
		return bp;
	}
	
	/**
	 * Lines set before the array was registered are applied to it at once.
	 */
	public void setupExecutingBreakPoints(String scriptName,boolean[] executing) {
		BreakPoint bp=getOrCreate(scriptName);
		bp.executing=executing;
		bp.trySyncToExecuting();
	}
	
	public void addBreakPoint(String scriptName,int...breakPointLines) {
		BreakPoint bp=getOrCreate(scriptName);
		for(int b:breakPointLines) {
			bp.clientSetted.add(b);
		}
		bp.trySyncToExecuting();
	}
	
	public void removeBreakPoint(String scriptName,int...breakPointLines) {
		BreakPoint bp=getOrCreate(scriptName);
		for(int b:breakPointLines) {
			bp.clientSetted.remove(b);
		}
		bp.trySyncToExecuting();
	}
	
	/**
	 * Replaces the whole set, unlike addBreakPoint, which merges.
	 */
	public void setBreakPoint(String scriptName,int...breakPointLines) {
		BreakPoint bp=getOrCreate(scriptName);
		bp.clientSetted.clear();
		for(int b:breakPointLines) {
			bp.clientSetted.add(b);
		}
		bp.trySyncToExecuting();
	}
	
	public void clearBreakPoints(String scriptName) {
		BreakPoint bp=getOrCreate(scriptName);
		bp.clientSetted.clear();
		bp.trySyncToExecuting();
	}
	
	public void clearAllBreakPoints() {
		for(BreakPoint bp:breakPointMap.values()) {
			bp.clientSetted.clear();
			bp.trySyncToExecuting();
		}
	}

}
