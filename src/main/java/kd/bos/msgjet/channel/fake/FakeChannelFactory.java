/*
 * Lazily creates one shared Channel by reflectively instantiating a fake RabbitMQ channel class.
 * It uses double-checked locking on a volatile field so concurrent callers build it only once.
 */
package kd.bos.msgjet.channel.fake;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.msgjet.channel.Channel;

/**
 *  FakeChannel 创建工厂
 */
public class FakeChannelFactory {

	private static volatile Channel channel = null;
	
	public static Channel getFakeChannel() {
		if(channel == null) {
			synchronized(FakeChannelFactory.class) {
				if(channel == null) {
					initFakeChannel();
				}
			}
		}
		return channel;
	}


	private static void  initFakeChannel(){
		try {
			channel = (Channel) Class.forName("kd.bos.fake.mq.RabbitMsgjetChannelFake").newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			// Any reflection failure is wrapped in a KDException and the field stays null, so a
			// later call tries again.
			throw new KDException(e,BosErrorCode.bOS,"初始化 FakeChannel 錯誤");
		}
	}
}
