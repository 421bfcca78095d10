/*
 * Wraps an InnerSpan in a thread-local stack of scopes. Each new span takes the current one as its
 * parent and becomes current, and close restores the parent. Spans made by createEmpty carry no
 * InnerSpan, so tags and events are dropped and cost is zero, yet close still pops the stack and
 * records statistics.
 */
package kd.bos.trace.tracer;

import kd.bos.instance.Instance;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.core.InnerSpan;

/**
 * 等价于Span,但支持父子嵌套结构,方便上层应用使用
 */
public class TraceSpanImpl implements TraceSpan {

    private static ThreadLocal<TraceSpanImpl> tl=new ThreadLocal<TraceSpanImpl>();
    private TraceSpanImpl parent=null;
    private InnerSpan span;
    private final long startTimestap;
    private String type;
    private String name;

    public static TraceSpanImpl createEmpty(String type, String name){
        TraceSpanImpl span=new TraceSpanImpl();
        span.type=type;
        span.name=name;
        return span;
    }

    private TraceSpanImpl(){
        // The parent is read before this span is set, so nested scopes must close in reverse order
        // to restore correctly.
        this.parent=tl.get();
        tl.set(this);
        startTimestap=System.currentTimeMillis();
    }

    public TraceSpanImpl(String type, String name) {
        this();
        this.type=type;
        this.name=name;
        this.span=TracerImpl.getInnerTracer().createSpan(name);
        this.span.tag("service", type);
    }
    
    public InnerSpan getInnerSpan(){
    	return this.span;
    }

    @Override
    public void close() {
        if(this.span!=null){
        	//集群名只标记到根span
        	if(this.span.getParents()==null||this.span.getParents().isEmpty()){
    			this.span.tag("clusterName", Instance.getClusterName());
    		}
        	
        	//如果开启配置,则记录执行栈信息
        	try{
        		// Stack capture needs trace.stack.enable to be exactly "true" and a cost above
        		// trace.stack.timefilter (default 1000 ms); a non-numeric filter turns it off.
        		if("true".equals(System.getProperty("trace.stack.enable"))
        				&& this.span.getCost()>Integer.valueOf(System.getProperty("trace.stack.timefilter", "1000"))){
        			this.addTag("stacktrace", getStackTrace(), true);
        		}
        	}catch(NumberFormatException e){
        		// 过滤时间配置无效时不记录执行栈
        	}
        	
        	// The span is handed to the inner tracer only after all closing tags are added.
        	TracerImpl.getInnerTracer().close(this.span);
        }
        tl.set(parent);
        
        //统计信息
        TraceStatistics.statistic(type, System.currentTimeMillis()-startTimestap);
    }
    
    /**
	 * 获取执行栈
	 * @return
	 */
	private String getStackTrace(){
		StringBuilder sb=new StringBuilder();
		Exception e=new Exception();
		StackTraceElement[] stackTraceElements=e.getStackTrace();
		
		// Skips the first two frames (this method and close) and stops before index 50, so at most
		// 48 frames are written; a 30-frame stack yields frames 2 to 29.
		int size=stackTraceElements.length>50?50:stackTraceElements.length;
		for(int i=2;i<size;i++){
			sb.append("\tat "+stackTraceElements[i]);
		}
		return sb.toString();
	}

    public static TraceSpanImpl getCurrent(){
    	return tl.get();
    }

    public TraceSpan addTag(String key, String value, boolean force){
    	//是否允许该span的key
    	if(this.span!=null&&(force||TraceConfig.isTagEnable(type, key))){
    		this.span.tag(key, value);
    	}
    	return this;
    }

    public TraceSpan logEvent(String event){
    	if(this.span!=null&&TraceConfig.isEventEnable(type, event)){
    		this.span.logEvent(event);
    	}
    	return this;
    }
    
    @Override
	public String getType() {
		return type;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getCost() {
		return span==null?0:span.getCost();
	}
	
    public void methodInstrumentForThreaddump(){
    }
}
