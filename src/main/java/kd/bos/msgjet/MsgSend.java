/*
 * Contract for publishing a message string to a named channel.
 */
package kd.bos.msgjet;

public interface MsgSend {
		
	void send(String channel,String msg);

}
