/*
 * Keeps in-memory spans as a thread-local stack. Creating one pushes it and records its start time
 * in the thread's instrument map. close removes that entry and restores the previous current
 * trace.
 */
package kd.bos.trace.tracer;

import kd.bos.trace.core.MemSpan;

/**
 * 内存跟踪:只在内存中记录,不上传
 * <li>类似栈帧一样,用于记录调用链信息
 */
public class MemSpanTrace implements AutoCloseable{
	private MemSpan mspan;
	/**
	 * This runs before the constructor body sets tl, so it captures the enclosing trace that close
	 * restores.
	 */
	private MemSpanTrace parent=tl.get();
	private static ThreadLocal<MemSpanTrace> tl= new ThreadLocal<MemSpanTrace>();
								
	public static MemSpanTrace create(String type,String name){
		return new MemSpanTrace(type,name);
	}
	
	private MemSpanTrace(String type,String name){
		mspan=new MemSpan(type, name, null);
		tl.set(this);
		TracerImpl.getInstrumentMap().put(mspan, System.currentTimeMillis());
	}
	
	public static MemSpanTrace getCurrent(){
		return tl.get();
	}
	
	public MemSpanTrace addTag(String key,String value){
		mspan.tagInMem(key, value);
		return this;
	}

	@Override
	public void close() {
		TracerImpl.getInstrumentMap().remove(mspan);
		tl.set(parent);
	}
}
