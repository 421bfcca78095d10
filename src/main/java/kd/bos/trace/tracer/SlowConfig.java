/*
 * Resolves per-type slow-request thresholds in milliseconds. It checks JVM system properties
 * first, then slow.properties, which is loaded once from the classpath.
 */
package kd.bos.trace.tracer;

import java.io.InputStream;
import java.util.Properties;

/**
 * 配置慢请求的时间阈值(ms)
 *<p>
 *慢请求通过trace.[type].slow配置:比如trace.mq.slow,trace.http.slow,...
 *</p>
 */
public class SlowConfig {
	private static Properties prop=new Properties();
	static{
		load();
	}
	
	private static void load(){
		InputStream in=null;
		try{
			in=SlowConfig.class.getResourceAsStream("/kd/bos/trace/slow.properties");
			try{
				prop.load(in);
			}finally{
				if(in!=null){
					in.close();
				}
			}
		}catch(Throwable e){
			
		}
	}
	
	/**
	 * 获取慢请求时间,比如传入mss,则返回trace.mss.slow对应的时间(ms)
	 * @param type
	 * @return
	 */
	public static int getSlowTime(String type){
		String key="trace."+type+".slow";
		// For type "mq" the key is trace.mq.slow.
		return getIntByKey(key);
	}
	
	private static int getIntByKey(String key){
		String s=System.getProperty(key);
		if(s==null){
			s=prop.getProperty(key);
		}
		if(s!=null){
			try{
				return Integer.parseInt(s.trim());
			}catch(Throwable e){
			}
			// Missing or unparseable values give Integer.MAX_VALUE, so no duration counts as slow.
			return Integer.MAX_VALUE;//配置错误,则不slow
		}
		return Integer.MAX_VALUE;
	}
}
