/*
 * Loads enable.properties from the classpath once, when the class initializes, and answers key
 * lookups from it.
 */
package kd.bos.trace.tracer;

import java.io.InputStream;
import java.util.Properties;

/**
 * 是否允许哪些类型的tracer,及其子span
 */
public class EnableConfig {
	private static Properties prop=new Properties();
	static{
		load();
	}
	
	private static void load(){
		InputStream in=null;
		try{
		in=EnableConfig.class.getResourceAsStream("/kd/bos/trace/enable.properties");
		prop.load(in);
		}catch(Throwable e){
			
		}finally{
			if(in!=null){
				try{in.close();}catch(Throwable e){}
			}
		}
	}
	
	public static String getProperty(String key){
		return	prop.getProperty(key);
	}
}
