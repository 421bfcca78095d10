/*
 * Accumulates per-thread, per-type call counts and total elapsed milliseconds, and renders another
 * thread's totals as an HTML fragment.
 */
package kd.bos.trace.tracer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.thread.ThreadLocalUtils;

/**
 * trace简单聚合统计
 */
public class TraceStatistics {
	private static final String EMPTY_STR="";
	static class Info{
		private Info(String type){
			this.type=type;
		}
		String type;
		int counts=0;
		long totalTimestap=0;
	}
	
	private static ThreadLocal<Map<String,Info>> threadStatistics = new ThreadLocal<Map<String,Info>>(){
		@Override
		protected Map<String,Info> initialValue() {
			return new HashMap<String,Info>();
		}
	};
	
	public static void statistic(String type,long timestap){
		Map<String,Info> map = threadStatistics.get();
		// The first call for a type creates its entry, so every stored Info has a count of at
		// least one and the average below never divides by zero.
		if(!map.containsKey(type)){
			map.put(type, new Info(type));
		}
		Info info = map.get(type);
		info.counts++;
		info.totalTimestap += timestap;
	}
	
	public static String getThreadTraceStatistic(Thread t){
		try{
			// A thread with no recorded statistics gives null, and any failure while reading gives
			// an empty string.
			Map<String,Info> info = (Map<String,Info>) ThreadLocalUtils.getThreadLocalValue(t, threadStatistics);
			if(info==null){
				return EMPTY_STR;
			}
			StringBuilder sb = new StringBuilder();
			info.forEach((k,v)->{
				// Example: two calls of 30 and 50 ms print a total of 80 and an average of 40,
				// using integer division.
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").append(v.type).append(":&nbsp;&nbsp;执行次数:").append(v.counts).append(",总时间:")
					.append(v.totalTimestap).append("毫秒, 平均时间:").append(v.totalTimestap/v.counts);
				sb.append("毫秒<br>");
			});
			return sb.toString();
		}catch(Throwable e){
			return EMPTY_STR;
		}
	}
}
