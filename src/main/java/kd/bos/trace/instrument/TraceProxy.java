/*
 * Wraps objects in cglib proxies that pass each intercepted call through an AOP before and after
 * delegating to the wrapped object. A static map keyed by class holds the AOP for each type,
 * seeded with JedisAOP for Jedis and JedisCluster when the class loads. createProxy looks up that
 * map by the class passed in and builds the proxy class. It then instantiates that class with
 * Objenesis and installs the interceptor as its only callback.
 */
package kd.bos.trace.instrument;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import kd.bos.trace.instrument.jedis.JedisAOP;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.objenesis.ObjenesisStd;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * 用于生成代理，对一些直接使用的操作进行AOP
 *
 */
public class TraceProxy {

    /**
     * Registering the same class again replaces the AOP stored earlier.
     */
    private static HashMap<Class<?>, AOP> handlers = new HashMap();

    static {
        registerAOP(Jedis.class, new JedisAOP());
        registerAOP(JedisCluster.class, new JedisAOP());
    }

    private static AOP getAOP(Class<?> clz) {
        return handlers.get(clz);
    }

    public static void registerAOP(Class<?> clz, AOP aop) {
        handlers.put(clz, aop);
    }

    /**
     * Loads both classes by name and instantiates the AOP through its no-argument constructor. Any
     * failure, such as a missing class or one that is not an AOP, is printed and otherwise
     * ignored.
     */
    public static void registerAOP(String keyClassName, String aopClassName) {
        try {
            Class<?> keyClass = Class.forName(keyClassName);
            Class<?> aopClass = Class.forName(aopClassName);
            registerAOP(keyClass, (AOP) aopClass.newInstance());
        } catch (Throwable t) {
            t.printStackTrace();
            //忽略这种错误
        }
    }

    /**
     * @param object
     * @param clazz  注册AOP是用的接口
     * @param <T>
     * @return
     */
    public static <T> T createProxy(final T object, final Class<?> clazz) {
        // Lookup is by exact class, not supertype, so a subclass of Jedis finds no AOP and ends in
        // the null-AOP exception below.
        return createProxy(object, clazz, getAOP(clazz));
    }

    /**
     * 创建proxy
     *
     * @param object 被代理对象
     * @param clazz  代理的类或接口
     * @param aop    第三个传入aop
     * @param <T>
     * @return
     */
    public static <T> T createProxy(final T object, Class<?> clazz, final AOP aop) {
        // When JedisAOP is disabled, Jedis and JedisCluster targets come back unwrapped, even
        // before the null checks.
        if ((Jedis.class.getName().equals(clazz.getName()) || JedisCluster.class.getName().equals(clazz.getName())) && !JedisAOP.isEnable()) {
            return object;
        }
        if (object == null)
            throw new NullPointerException();
        if (aop == null)
            throw new NullPointerException("Aop is null for " + object.getClass().getName());
        MethodInterceptor interceptor = new MethodInterceptor() {

            @Override
            public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
                try {
                    // Failures in the hooks are swallowed so that tracing cannot change the
                    // outcome of the call.
                    aop.before(object, method, args);
                } catch (Throwable e) {
                }
                Object result = null;
                try {
                    // The call goes by reflection to the wrapped object, not to the proxy's
                    // inherited code.
                    result = method.invoke(object, args);
                    return result;
                } catch (Throwable t) {
                    // Unwraps the reflection wrapper so callers see the method's own exception,
                    // which is also handed to after as the result.
                    if (t instanceof InvocationTargetException && t.getCause() != null)
                        t = t.getCause();
                    result = t;
                    throw t;
                } finally {
                    try {
                        // Runs on success and on failure alike, receiving the return value or the
                        // thrown exception.
                        aop.after(object, method, args, result);
                    } catch (Throwable e) {
                    }
                }
            }
        };
        Enhancer enhancer = new Enhancer();
        // Interfaces are implemented directly. Classes are subclassed, which needs a non-final
        // class. No constructor runs, as calls go to the wrapped object, so a class without a
        // no-argument constructor (JedisCluster) can be proxied too.
        if (clazz.isInterface())
            enhancer.setInterfaces(new Class[]{clazz});
        else
            enhancer.setSuperclass(clazz);
        // Only a callback type is set, so createClass builds the class without an instance; the
        // callback is attached to the instance below.
        enhancer.setCallbackType(MethodInterceptor.class);
        Factory proxy = (Factory) new ObjenesisStd().newInstance(enhancer.createClass());
        // Index 0 is the single MethodInterceptor slot declared by setCallbackType.
        proxy.setCallback(0, interceptor);
        return (T) proxy;
    }

}
