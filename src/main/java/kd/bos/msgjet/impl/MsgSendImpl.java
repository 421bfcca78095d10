package kd.bos.msgjet.impl;

import kd.bos.msgjet.Constants;
import kd.bos.msgjet.MsgSend;
import kd.bos.msgjet.channel.ChannelFactory;

/**
 * Publishes a message for the websocket clients connected with identifytype = channel, on every
 * web node; MsgReceiveImpl takes it apart there.
 */
public class MsgSendImpl implements MsgSend {

	@Override
	public void send(String channel, String msg) {
		ChannelFactory.getChannel().send(channel == null ? msg : msg + Constants.IDENTIFY_TYPE + channel);
	}
}
