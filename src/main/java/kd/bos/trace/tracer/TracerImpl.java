/*
 * Static entry point that creates spans according to the TraceConfig switches. It forwards tags,
 * events and close to the calling thread's current TraceSpanImpl and does nothing when none is
 * open. It also keeps a per-thread-id map from MemSpan to start time, which MemSpanTrace fills and
 * empties and getInstrumentMap(Thread) exposes for inspecting another thread.
 */
package kd.bos.trace.tracer;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerTracer;
import kd.bos.trace.core.MemSpan;

/**
 * trace入口,创建和管理TraceSpan
 */
public class TracerImpl {
	
	private static InnerTracer innerTracer = createInnerTracer();
	
	private static InnerTracer createInnerTracer(){
		return InnerFactory.getTracer();
	}
	
	static InnerTracer getInnerTracer(){
		return innerTracer;
	}

	public static TraceSpan getCurrent(){
		return TraceSpanImpl.getCurrent();
	}
	
	/**
	 * 结束当前线程的trace
	 */
	public static void close(){
		TraceSpan span=TraceSpanImpl.getCurrent();
		if(span!=null){
			span.close();
		}
	}
	
	public static boolean isTracing(){
		return innerTracer.isTracing();
	}
	
	public static TraceSpanImpl create(String type,String name){
		
		//总体开关，类型开关，span开关
		if(TraceConfig.isTraceEnable()&&TraceConfig.isTypeEnable(type)&&TraceConfig.isSpanEnable(type, name)){
			return new TraceSpanImpl(type,name);
		}
		return TraceSpanImpl.createEmpty(type, name);
	}
	
	public static void addTag(String key,String value){
		addTag(key, value, false);
	}
	
	public static void addTag(String key,String value,boolean force){
		TraceSpan span=TraceSpanImpl.getCurrent();
		if(span!=null){
			span.addTag(key, value, force);
		}
	}
	
	public static void logEvent(String event){
		TraceSpan span=TraceSpanImpl.getCurrent();
		if(span!=null){
			span.logEvent(event);
		}
	}
    /**
     * Keyed by thread id; entries for ended threads are pruned only when some thread creates its
     * map.
     */
    private static Map<Long, Map<MemSpan, Long>> methodInstrument=new ConcurrentHashMap<>();
    public static Map<MemSpan, Long> getInstrumentMap(){
    	Long t=Thread.currentThread().getId();
    	Map<MemSpan, Long> instrumentMap=methodInstrument.get(t);
    	if(null==instrumentMap){
    		// Creation is serialized so that pruning dead thread ids and inserting the new map do
    		// not interleave with another thread doing the same.
    		synchronized(methodInstrument){
    			instrumentMap=methodInstrument.get(t);
    			if(null==instrumentMap){
    				// Drop maps left by threads that have ended.
    				methodInstrument.keySet().retainAll(liveThreadIds());
    				instrumentMap=new HashMap<>(2);
    	    		methodInstrument.put(t, instrumentMap);
    			}
    		}
    	}
    	// The first call on each thread clears any map left under a reused thread id; on later
    	// calls the cleaner is already set and does nothing.
    	instrumentCleaner.get();
    	// Once more than three spans are recorded, the map is wiped; MemSpanTrace.close then
    	// removes entries that are already gone.
    	if(instrumentMap.size()>3){
    		instrumentMap.clear();
    	}
    	return instrumentMap;
    }
    
    private static Set<Long> liveThreadIds(){
    	Set<Long> ids=new HashSet<>();
    	for(long id:ManagementFactory.getThreadMXBean().getAllThreadIds()){
    		ids.add(id);
    	}
    	return ids;
    }
    
    public static Map<MemSpan, Long> getInstrumentMap(Thread t){
		// Returns null for a thread that has never asked for its map.
		return methodInstrument.get(t.getId());
	}
    
    /**
     * 线程首次获取时,清空该线程id对应的遗留记录
     */
	private static ThreadLocal<AutoCloseable> instrumentCleaner = new ThreadLocal<AutoCloseable>() {
		@Override
		protected AutoCloseable initialValue() {
			Long t = Thread.currentThread().getId();
			Map<MemSpan, Long> instrumentMap = methodInstrument.get(t);
			if (null != instrumentMap) {
				instrumentMap.clear();
			}
			return () -> {
			};
		}
	};

}
