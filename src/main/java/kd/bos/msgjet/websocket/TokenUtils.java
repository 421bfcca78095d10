package kd.bos.msgjet.websocket;

import kd.bos.context.RequestContext;
import kd.bos.session.SessionDAOFactory;

/**
 * A websocket client connects with its global session id as token.
 */
public class TokenUtils {

	/**
	 * True when the token names a live session with a signed-in user.
	 */
	public static boolean checkToken(String token) {
		if (token == null || token.isEmpty()) {
			return false;
		}
		return SessionDAOFactory.getSessionDAO(token).getAttribute(RequestContext.key_userId) != null;
	}
}
