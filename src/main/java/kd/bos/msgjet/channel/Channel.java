package kd.bos.msgjet.channel;

import kd.bos.msgjet.MsgReceiveListener;

/**
 * The cluster-wide message channel: what one node sends, every subscribed node receives.
 */
public interface Channel {

	/**
	 * Hands each received message to the registered MsgReceive handlers.
	 */
	MsgReceiveListener reciver = new MsgReceiveListener();

	void send(String message);

	/**
	 * Subscribes this node; may block the calling thread while subscribed.
	 */
	void registerCustomer();
}
