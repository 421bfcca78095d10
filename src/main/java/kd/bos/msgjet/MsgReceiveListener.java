/*
 * Fans each incoming message out to every registered MsgReceive. Receivers are held in a static
 * concurrent map keyed by class name, so registering a second instance of the same class replaces
 * the first.
 */
package kd.bos.msgjet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MsgReceiveListener {
	
	public void recive(String message)
	{
		listeners.forEach((k,v)->
			{
				v.onMessage(message);
			});
	}
	
	private static Map<String,MsgReceive> listeners = new ConcurrentHashMap<>();
	/**
	 * 注册自己的MsgProc
	 * @param receiver
	 */
	public static void register(MsgReceive receiver){
		listeners.put(receiver.getClass().getName(), receiver);
	}
	/**
	 * 按名称删除注册MsgProc
	 * @param receiverClassName
	 */
	public static void unregister(String receiverClassName){
		listeners.remove(receiverClassName);
	}			
}
