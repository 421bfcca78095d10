/*
 * Entry point for broadcast messages. The bytes are deserialized against a class whitelist into a
 * BroadcastItem. The named static method of the named class is then called by reflection with the
 * item's parameters. Items whose instance id matches this node are skipped. Looked-up methods are
 * cached per class and method name in a concurrent map shared by all callers of the singleton.
 */
package kd.bos.mq.broadcast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;

/**
 * 
 * rabbitmq广播消息入口代码,这块的代码是返法射和产码的方式执行代码
 *
 */

public class MessageRecive {
	private static MessageRecive instance = new MessageRecive();

	/**
	 * 获取广播监听实例
	 * 
	 * @return
	 */
	public static MessageRecive instance() {
		return instance;
	}

	private Map<String, Method> methodCache = new ConcurrentHashMap<String, Method>();

	/**
	 * 广播消息中允许出现的类: BroadcastItem 及其参数用到的字符串、包装类型和数组
	 */
	private static final Set<String> allowedClasses = new HashSet<String>(Arrays.asList(BroadcastItem.class.getName(),
			Object[].class.getName(), String.class.getName(), String[].class.getName(), Number.class.getName(),
			Boolean.class.getName(), Character.class.getName(), Byte.class.getName(), Short.class.getName(),
			Integer.class.getName(), Long.class.getName(), Float.class.getName(), Double.class.getName()));

	/**
	 * 消息广播过来后入口代码
	 * 
	 * @param messages
	 */

	public void onMessage( byte[] messages) {

		// 从方序列化对象转换
		BroadcastItem item = (BroadcastItem) fromByte(messages);
		dealMesssage(item);

	}

	/**
	 * 执行广播处远端节在变更变更
	 * 
	 * @param message
	 */
	private void dealMesssage(BroadcastItem message) {
		
		// Items carrying this instance's own id are dropped without invoking anything.
		if (Instance.getInstanceId().equals(message.getInstanceid())) {
			return;
		}

		try {
			Method m = null;
			String methodKey = message.getClassName() + message.getMethod();
			Class<?> c = Class.forName(message.getClassName());
			if (!methodCache.containsKey(methodKey)) {
				synchronized (MessageRecive.class) {
					if (!methodCache.containsKey(methodKey)) {
						// Matching is by name only: the first declared method with that name is
						// cached, and getDeclaredMethods returns methods in no particular order,
						// so overloads are not told apart.
						Method[] methods = c.getDeclaredMethods();
						for (Method method : methods) {
							if (method.getName().equals(message.getMethod())) {
								m = method;
								methodCache.put(methodKey, m);
								break;
							}
						}
					}
				}
			}
			// The Class object is passed as receiver, which Java ignores for static methods; any
			// lookup or invocation failure is wrapped in a KDException.
			methodCache.get(methodKey).invoke(c, message.getParams());
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.rabbitmqException, "consume broadcast messgae error");
		}

	}

	/**
	 * 反序列处广播消息
	 * 
	 * @return
	 */
	private static Object fromByte(byte[] bytes) {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bais) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Every class descriptor in the stream is checked, superclasses included,
					// which is why Number is listed: an Integer parameter also resolves Number.
					if (!allowedClasses.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "not allowed in a broadcast message");
					}
					return super.resolveClass(desc);
				}
			};
			return ois.readObject();
		} catch (Exception e) {
			// A rejected class or malformed stream surfaces as a RuntimeException from onMessage.
			throw new RuntimeException(e);

		}

	}
}
