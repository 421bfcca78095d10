/*
 * Opens an in-memory span for each intercepted jedis call, named after the method and tagged with
 * each argument by position, then closes the current span once the call returns. Both steps run
 * only while a JVM system property is true.
 */
package kd.bos.trace.instrument.jedis;

import java.lang.reflect.Method;

import kd.bos.trace.instrument.AOP;
import kd.bos.trace.tracer.MemSpanTrace;

/**
 * jedis方法调用埋点, 这里抽象为内存操作
 * 记录method的输入参数
 */
public class JedisAOP implements AOP{

	@Override
	public void before(Object proxy,Method method, Object[] args) {
		if(isEnable()){
			MemSpanTrace span = MemSpanTrace.create("jedis",method.getName());
			if(args!=null){
				for(int i=0;i<args.length;i++){
					// Tags are numbered by position, and a null argument is written as the text
					// "null". For example, args {"k", null} give arg0=k and arg1=null.
					span.addTag("arg"+i, args[i]==null ? "null":args[i].toString());
				}
			}
		}
	}

	@Override
	public void after(Object proxy,Method method, Object[] args, Object result) {
		if(isEnable()){
			MemSpanTrace span = MemSpanTrace.getCurrent();
			if(span!=null){
				span.close();
			}
		}
	}
	
	public static boolean isEnable(){
		// Boolean.getBoolean returns true only when the named system property is set to "true",
		// ignoring case.
		return Boolean.getBoolean("reids.apo.memspan.enable");
	}
}
