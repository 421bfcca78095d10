/*
 * Holds a single lazily created broadcaster, built on the first _$getBroadcast() call under a
 * class lock with a second null check; lightweight deployment loads a class by name, otherwise
 * RabbitBroadcast is used.
 */
package kd.bos.mq.broadcast;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.mq.rabbit.RabbitBroadcast;

/**
 * 利用Rabbitmq广播
 */
public abstract class Broadcast {

	private static volatile Broadcast broad = null;

	public abstract void registeBroadcastConsumer();

	public abstract void boradcastMessage(byte[] message);

	public static Broadcast _$getBroadcast() {
		if (broad == null) {
			synchronized (Broadcast.class) {
				if (broad == null) {
					initBroad();
				}
			}
		}

		return broad;
	}
	/**
	 * 初始化工厂
	 */
	private static void initBroad() {

		if (Instance.isLightWeightDeploy()) {
			try {
				broad = (Broadcast) Class.forName("kd.bos.fake.mq.RabbitBroadcastFake").newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				// Reflection failures are wrapped and the field stays null, so a later call
				// retries.
				throw new KDException(e, BosErrorCode.rabbitmqException, "初始化 RabbitFactoryFake 錯誤");
			}

		} else {
			broad =new RabbitBroadcast();
		}
	}

}
