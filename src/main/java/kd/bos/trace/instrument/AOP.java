package kd.bos.trace.instrument;

import java.lang.reflect.Method;

/**
 * AOP 接口
 *
 */
public interface AOP {
	/**
	 * 在调用业务方法前
	 * @param object	被代理对象
	 * @param method	方法
	 * @param args		参数
	 */
	void before(Object object, Method method, Object[] args);

	/**
	 * 在调用业务方法后
	 * @param object		被代理对象
	 * @param method		方法
	 * @param args			参数
	 * @param returnValue	返回值或异常
	 */
	void after(Object object, Method method, Object[] args, Object returnValue);
}
