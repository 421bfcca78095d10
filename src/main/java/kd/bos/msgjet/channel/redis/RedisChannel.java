/*
 * Single shared Redis pub/sub channel named after the cluster with its whitespace trimmed, so
 * cluster "prod " gives "prod_msgchannel". Each send and registerCustomer call gets a fresh SubPub
 * from RedisUtil and closes it afterwards.
 */
package kd.bos.msgjet.channel.redis;

import kd.bos.instance.Instance;
import kd.bos.msgjet.channel.Channel;

public class RedisChannel implements Channel {

	private static RedisChannel instance = new RedisChannel();
	
	public static Channel getInstance(){
		return instance;
	}

	private SubPub getJedis(){
		return RedisUtil.getClient();
	}
	/*
	 * @see kd.bos.msgjet.channel.Channel#send(java.lang.String)
	 */
	@Override
	public void send(String message) {
		try(SubPub jedis = getJedis()){
			jedis.publish(channel, message);
		}
	}

	private final String channel = Instance.getClusterName().trim()+"_msgchannel";

	/*
	 * @see kd.bos.msgjet.channel.Channel#registerCustomer()
	 */
	@Override
	public void registerCustomer() {
		Subscriber subscriber = new Subscriber(); 
		subscriber.setReciver(reciver);
		// subscribe blocks here until the subscriber unsubscribes; only after that does
		// try-with-resources close the connection.
		try(SubPub jedis = getJedis()){
			jedis.subscribe(subscriber, channel);
		}
	}
}
