/*
 * Lazily creates one process-wide producer factory on the first get() call and returns that same
 * instance afterwards; callers then obtain MessagePublisher instances from it. Under lightweight
 * deployment the factory class is loaded by name, otherwise a RabbitFactory is built.
 */
package kd.bos.mq;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.RabbitFactory;

/**
 * 创建MQ生产者实例工厂
 *
 *
 */
public abstract  class MQFactory {

	/**
	 * Volatile so the unsynchronized first check in get() sees a fully built factory.
	 */
	private static volatile MQFactory rabbit = null;

	/**
	 * 为给定的 queue 创建Publisher
	 *
	 * @param region
	 * @return Publisher
	 */
	public abstract MessagePublisher createSimplePublisher(String region,String queueName);


	public abstract MessagePublisher $createPublisherWithAppid(String region, QueueDef queueDef,String appId);


	/**
	 * 获取一个生产者工程
	 *
	 * @return
	 */
	public static MQFactory get() {
		if (rabbit == null) {
			synchronized (MQFactory.class) {
				if (rabbit == null) {
					// If initFactory throws, the field stays null and the next get() tries again.
					initFactory();
				}
			}
		}
		return rabbit;
	}


	/**
	 * 初始化工厂
	 */
	private static void initFactory() {

		if (Instance.isLightWeightDeploy()) {
			try {
				rabbit = (MQFactory) Class.forName("kd.bos.fake.mq.RabbitFactoryFake").newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				throw new KDException(e, BosErrorCode.rabbitmqException, "初始化 RabbitFactoryFake 錯誤");
			}

		} else {
			rabbit = new RabbitFactory();
		}
	}


}
