/*
 * Builds one shared MsgWebSocket when constructed, then loads each listener class named in
 * Constants.webSocketListenerClassString by reflection and registers it on that socket. Jetty then
 * receives that same socket object for every upgrade request. createByClass instantiates a
 * listener through its no-argument constructor and turns any reflection failure into an Error,
 * which the constructor catches and logs.
 */
package kd.bos.msgjet.websocket;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.Constants;
import kd.bos.util.StringUtils;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;

public class MsgAdvancedCreator implements WebSocketCreator
{
	private static Log log = LogFactory.getLog(MsgAdvancedCreator.class);
    /**
     * Single endpoint returned for every connection, so all sessions share its listener map.
     */
    MsgWebSocket annotatedEchoSocket;
    public MsgAdvancedCreator()
    {
    		annotatedEchoSocket = new MsgWebSocket();
    		try {
    			String[] classStrings= Constants.webSocketListenerClassString;
    			for (String classString : classStrings) {
    			if(!StringUtils.isEmpty(classString)){
    				WebSockerListener listener = (WebSockerListener) createByClass(classString);
    				annotatedEchoSocket.registerListener(listener);
    			}
        		}
    		}catch(Throwable e) {
    			// A failing class stops the loop, so classes listed after it are not registered;
    			// the creator still serves the socket with the listeners added so far.
    			log.error(e);
    		}

    }

    @Override
    public Object createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp)
    {
        // Requested sub-protocols are only printed to standard output; the response is left
        // untouched, so none is selected.
        for (String sub : req.getSubProtocols())
        {
            System.out.println(sub);
        }

        return annotatedEchoSocket;
    }
    private static WebSockerListener createByClass(String className) {
		Class serviceClass = null;
		try {
			serviceClass = Class.forName(className);
			return (WebSockerListener)serviceClass.newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
			throw new Error("Can't create SessionListener by " + className);
		}
	}
}
