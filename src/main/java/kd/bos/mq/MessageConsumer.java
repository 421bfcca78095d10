package kd.bos.mq;

/**
 * 消息分发后的处理类
 * 
 *
 */
public interface MessageConsumer {
	/**
	 * 消息传递回调方法
	 * 
	 * @param message       实体消息
	 * @param deliveryTag   deliveryTag
	 * @param redelivered   是否重回发送标记（发送异常）第一次为false 重发（且队列未删除（删除？））为true
	 * @param messageAcker 消息确认回调接口
	 */
	public void onMessage(Object message, String deliveryTag, boolean redelivered,
			MessageAcker messageAcker);

	/**
	 * 用于conctroller guid队列routekey使用
	 * 
	 * @return
	 */
	public default String getRouteKey() {
		return null;
	}

}
