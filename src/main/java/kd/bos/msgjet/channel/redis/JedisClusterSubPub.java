/*
 * Adapts a JedisCluster to the SubPub interface, so cluster connections publish, subscribe and
 * close the same way as the single-node JedisSubPub. Each method forwards to the wrapped client.
 */
package kd.bos.msgjet.channel.redis;

import java.io.IOException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPubSub;

public class JedisClusterSubPub implements SubPub {

	
	private JedisCluster _jedis; 
	
	JedisClusterSubPub(JedisCluster jedis){
		_jedis = jedis;
	}
	/*
	 * @see kd.bos.msgjet.channel.redis.SubPub#publish(java.lang.String, java.lang.String)
	 */
	@Override
	public Long publish(String channel, String message) {
		return _jedis.publish(channel, message);
	}

	/*
	 * @see kd.bos.msgjet.channel.redis.SubPub#subscribe(redis.clients.jedis.JedisPubSub, java.lang.String...)
	 */
	@Override
	public void subscribe(JedisPubSub jedisPubSub, String... channels) {
		// Jedis subscribe blocks the calling thread until the JedisPubSub unsubscribes.
		_jedis.subscribe(jedisPubSub, channels);
	}
	/*
	 * @see kd.bos.msgjet.channel.redis.SubPub#close()
	 */
	@Override
	public void close(){
		try{
			_jedis.close();;
		}catch(IOException e){
			// The checked IOException from close is rethrown as an unchecked KDException that
			// carries the original message.
			throw new KDException(e,new ErrorCode("JedisClusterCloseException", "Jedis cluster close failed: %s."),e.getMessage()); 
		}

	}
	


}
