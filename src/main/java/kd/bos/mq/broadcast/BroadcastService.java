/*
 * Each call packs the class, method and arguments, together with this node's instance id, into a
 * BroadcastItem. It then serializes the item to bytes and hands them to the broadcast channel. The
 * static block runs before the first call, so the consumer is registered before this node sends
 * anything.
 */
package kd.bos.mq.broadcast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;

/**
 * 广播入口: 让集群中其他节点执行 className 的静态方法 method(params)。 类加载时注册本节点的广播消费者
 */
public class BroadcastService {

	static {
		Broadcast._$getBroadcast().registeBroadcastConsumer();
	}

	public static void boradcastMessage(String className, String method, Object[] params) {
		BroadcastItem item = new BroadcastItem(Instance.getInstanceId(), className, method, params);
		Broadcast._$getBroadcast().boradcastMessage(toByte(item));
	}

	private static byte[] toByte(BroadcastItem item) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
			oos.writeObject(item);
		} catch (IOException e) {
			// A params element that is not serializable ends up here as a KDException, and nothing
			// is sent.
			throw new KDException(e, BosErrorCode.rabbitmqException, "serialize broadcast message error");
		}
		return baos.toByteArray();
	}

}
