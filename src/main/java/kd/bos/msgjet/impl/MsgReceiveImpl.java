package kd.bos.msgjet.impl;

import kd.bos.msgjet.Constants;
import kd.bos.msgjet.MsgReceive;
import kd.bos.msgjet.websocket.MsgWebSocket;

/**
 * Pushes a received message to this node's websocket clients. A message ending in
 * "identifytype:&lt;id&gt;" goes to the clients connected with that identifytype, any other to
 * all clients.
 */
public class MsgReceiveImpl implements MsgReceive {

	@Override
	public void onMessage(String msg) {
		int index = msg.lastIndexOf(Constants.IDENTIFY_TYPE);
		if (index < 0) {
			MsgWebSocket.sendMessage(null, msg);
		} else {
			MsgWebSocket.sendMessage(msg.substring(index + Constants.IDENTIFY_TYPE.length()), msg.substring(0, index));
		}
	}
}
