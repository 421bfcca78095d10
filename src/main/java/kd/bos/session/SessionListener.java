/*
 * Callback that receives the id of a session being destroyed.
 */
package kd.bos.session;

public interface SessionListener {
	
	public void destroy(String sessionId);

}
