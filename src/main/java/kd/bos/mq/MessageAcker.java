package kd.bos.mq;

/**
 * 消息确认回调
 *
 * 
 *
 */
public interface MessageAcker {

	/**
	 * 消息确认被消费
	 * 
	 * @param tag
	 */
	public void ack(String tag);

	/**
	 * 消息确认被消费异常，拒绝消息，不处理仍放回队列尾部
	 * 
	 * @param tag
	 */
	public void deny(String tag);

	/**
	 * 消息直接丢弃，不会放人队列 不支持消费租临时队列
	 * 
	 * @param tag
	 */
	public void discard(String tag);

}
