package kd.bos.msgjet.channel;

import kd.bos.msgjet.channel.redis.RedisChannel;

public class ChannelFactory {

	/**
	 * The Redis pub/sub channel (redis.serversForCache.msgjet or redis.serversForCache).
	 */
	public static Channel getChannel() {
		return RedisChannel.getInstance();
	}
}
