package kd.bos.mq.broadcast;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.Map;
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
			ObjectInputStream ois = new ObjectInputStream(bais);
			return ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);

		}

	}
}
