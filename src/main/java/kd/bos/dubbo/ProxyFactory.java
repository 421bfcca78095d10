/*
 * Builds JDK dynamic proxies for a service interface, each backed by a Handler holding the
 * interface name and an optional appId. Every method call on a proxy looks up a ReferenceConfig
 * from DubboBeanManager afresh, so a proxy can be created before any consumer is configured. The
 * call then obtains the remote bean and invokes the method on it reflectively inside a
 * MemSpanTrace span. Lookup failures and invocation failures reach the caller as a KDException
 * carrying DubboServiceLookup.errorCode, and KDExceptions from the call are passed through
 * unchanged.
 */
package kd.bos.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.rpc.RpcException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import kd.bos.exception.KDException;
import kd.bos.trace.tracer.MemSpanTrace;

/**
 * 代理工厂
 */
public class ProxyFactory {

    /**
     * 创建代理
     * @param model 接口
     * @param appId AppID
     * @return 接口
     * @param <T> 类型
     */
    public static <T> T createProxy(Class<T> model, String appId) {
        // No remote reference is obtained here; the Handler keeps only the two strings until the
        // first call.
        Handler handler = new Handler(model.getName(), appId);
        @SuppressWarnings("unchecked")
        T proxy = (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class<?>[] {model}, handler);
        return proxy;
    }

    /**
     * 创建代理
     * @param model 接口
     * @return 接口
     * @param <T> 类型
     */
    protected static <T> T createProxyNoAppId(Class<T> model) {
        // A null appId makes the handler use the single-argument lookup by interface name.
        Handler handler = new Handler(model.getName(), null);
        @SuppressWarnings("unchecked")
        T proxy = (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                new Class<?>[] {model}, handler);
        return proxy;
    }

    /**
     * 代理的处理逻辑
     *
     *
     */
    private static class Handler implements InvocationHandler {
        private String interfaze;
        private String appId;

        /**
         * 构造方法
         * @param interfaze 接口名
         * @param appId AppID
         */
        public Handler(String interfaze, String appId) {
            this.interfaze = interfaze;
            this.appId = appId;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object bean = null;
            ReferenceConfig<?> config = null;
            Throwable error = null;
            // The lookup runs on every call; the bean is never cached in the handler.
            if (appId == null) {
                config = DubboBeanManager.getReferenceConfig(interfaze);
            } else {
                config = DubboBeanManager.getReferenceConfig(interfaze, appId);
            }
            if (config != null) {
                try {
                    // Failures from get() are kept in error so they can be reported below with the
                    // interface name.
                    bean = config.get();
                } catch (Throwable t) {
                    error = t;
                }
            }
            // bean stays null either when no config exists or when get() failed or returned null;
            // an existing error selects the first message.
            if (bean == null) {
                if (error != null) {
                    if (error instanceof KDException) {
                        throw error;
                    }
                    throw new KDException(error, DubboServiceLookup.errorCode,
                            new Object[] {"Can't lookup mservice:" + interfaze + (appId == null ? "" : " by appId " + appId)});
                } else {
                    // error is always null in this branch, so the KDException has no cause.
                    throw new KDException(error, DubboServiceLookup.errorCode,
                            new Object[] {"Can't lookup mservice:" + interfaze + (appId == null ? "" : " by appId " + appId) + ", no consumer configured."});
                }
            }
            try {
                // The span name is the method name plus Arrays.toString(args). For example, foo(1,
                // "a") gives "foo[1, a]", and a no-argument call, whose args is null, gives
                // "foonull". try-with-resources closes the span before the catch runs.
                try (MemSpanTrace span = MemSpanTrace.create(method.getDeclaringClass().getName(), method.getName() +  Arrays.toString(args))) {
                    if (appId != null) {
                        span.addTag("appid", appId);
                    }
                    // Reflection wraps any exception thrown by the bean in an
                    // InvocationTargetException, which the catch below unwraps.
                    return method.invoke(bean, args);
                }
            } catch (Throwable e) {
                Throwable target = e;
                if (target instanceof InvocationTargetException) {
                    target = ((InvocationTargetException) target).getTargetException();
                    if (target instanceof RpcException) {
                        // A RemotingException cause is reported in place of the wrapping
                        // RpcException.
                        if (target.getCause() != null && target.getCause() instanceof RemotingException) {
                            target = target.getCause();
                        }
                        if (target instanceof KDException) {
                            throw (KDException) target;
                        }
                        throw new KDException(target, DubboServiceLookup.errorCode,
                                new Object[] {"Exception in invoke " + interfaze + "(appId=" + (appId == null ? "" : appId) + "), error is: "
                                        + target.getMessage()});
                    }
                }
                // This also receives unwrapped non-RpcException targets. For example, a
                // KDException thrown by the bean arrives wrapped, is unwrapped above, and is
                // rethrown here as is.
                if (target instanceof KDException) {
                    throw target;
                }
                // Reflection errors such as IllegalAccessException, and other failures, end up
                // wrapped here with the interface and appId in the message.
                throw new KDException(target, DubboServiceLookup.errorCode,
                        new Object[] {"Exception in invoke " + interfaze + "(appId=" + (appId == null ? "" : appId) + "), error is: " + target.getMessage()});
            }
        }

    }
}
