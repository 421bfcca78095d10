/*
 * Callback a receiver implements to get each message string that MsgReceiveListener fans out.
 */
package kd.bos.msgjet;

public interface MsgReceive {

	void onMessage(String msg);
}
