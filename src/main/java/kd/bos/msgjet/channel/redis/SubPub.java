package kd.bos.msgjet.channel.redis;

import redis.clients.jedis.JedisPubSub;

/**
 * Publish and subscribe over one Redis connection (a node or a cluster).
 */
public interface SubPub extends AutoCloseable {

	Long publish(String channel, String message);

	/**
	 * Blocks until the JedisPubSub unsubscribes.
	 */
	void subscribe(JedisPubSub jedisPubSub, String... channels);

	@Override
	void close();
}
