/*
 * Shared constants for message channels: identify-type keys, a token key and the WebSocket
 * listener class names.
 */
package kd.bos.msgjet;

public class Constants {

	public static final String IDENTIFY_TYPE="identifytype:";
	
	public static final String IDENTIFY_PRAMA_KEY ="identifytype";

	public static  final Object TOKEN="token"; 
	
	public static String[] webSocketListenerClassString = new String[]{"kd.bos.web.WebSocketIdRecorder"};
	
}
