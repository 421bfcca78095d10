/*
 * Wraps a local service object in a JDK proxy so each interface call goes through DebugUtil.invoke
 * with the caller's RequestContext. The callable re-installs that context and the thread debug
 * binding before calling the target, since the debugger may run it on another thread.
 * InvocationTargetException is unwrapped so callers see the target's own exception.
 */
package kd.bos.dubbo.debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kd.bos.context.RequestContext;
import kd.bos.dubbo.context.KDInvokeContext;

public class LocalDebugProxy {

	public static <T> T debugProxy(Class<T> clazz, T obj) {
		return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[] { clazz },
				new InvocationHandler() {

					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						RequestContext rc = RequestContext.get();
						KDInvokeContext ctx = new KDInvokeContext();
						ctx.setRequestContext(rc);
						try {
							return DebugUtil.invoke(ctx, () -> {
								RequestContext.set(rc);
								DebugUtil.setupThreadDebug(rc.getDebugInfo());
								return method.invoke(obj, args);
							}, () -> {
								return method.getDeclaringClass().getName() + "." + method.getName() + "("
										+ DebugUtil.argumentsInfo(args) + ")";
							});
						} catch (Throwable e) {
							Throwable e1 = e;
							if (e1 instanceof InvocationTargetException) {
								e1 = ((InvocationTargetException) e1).getTargetException();
							}
							throw e1;
						}
					}
				});

	}

}
