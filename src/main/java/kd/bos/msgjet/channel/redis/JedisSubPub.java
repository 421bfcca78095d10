package kd.bos.msgjet.channel.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * A SubPub over one Jedis connection; each call goes straight to that connection.
 */
public class JedisSubPub implements SubPub {

	private Jedis _jedis;

	JedisSubPub(Jedis jedis) {
		_jedis = jedis;
	}

	@Override
	public Long publish(String channel, String message) {
		// Returns the number of clients that received the message.
		return _jedis.publish(channel, message);
	}

	@Override
	public void subscribe(JedisPubSub jedisPubSub, String... channels) {
		_jedis.subscribe(jedisPubSub, channels);
	}

	/**
	 * Gives the connection back to its pool.
	 */
	@Override
	public void close() {
		_jedis.close();
	}
}
