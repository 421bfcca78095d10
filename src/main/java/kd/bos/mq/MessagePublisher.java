package kd.bos.mq;

/**
 * 消息生产者
 *
 *
 */
public  interface MessagePublisher {

	/**
	 * 发送 byte array 消息
	 *
	 * @param msg
	 * @throws KDException
	 */
     void publish(byte[] msg);

	/**
	 * 发送 String 消息
	 *
	 * @param msg
	 * @throws KDException
	 */
     void publish(String msg);

	/**
	 * 发送对象类型消息
	 *
	 * @param msg
	 * @throws KDException
	 */

    void publish(Object msg);

	/**
	 * 在数据库事务中发送 发布者必须通过 {@link MQFactory} 创建 ,并且 msg对象可被
	 * {@link DbSerializers} 可序列化
	 *
	 * 消息发送将被延后到当前数据库事务提交成功后再发送, 如果事务被回滚 则事件不会创建，如果事务提交失败 则不会消息不发送将抛出异常
	 *
	 * @param msg
	 */
     void publishInDbTranscation(String queueName, Object msg);

	/**
	 * 关闭 Publish 连接
	 */
     void close();
}
