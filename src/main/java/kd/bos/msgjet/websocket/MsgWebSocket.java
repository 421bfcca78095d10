/*
 * Tracks connected WebSocket sessions in static registries shared by every instance: all sessions,
 * sessions grouped by the identifytype query parameter, and each session's group. A connection
 * must carry a token query parameter that TokenUtils.checkToken accepts, or it is closed at once.
 * Connect, message and close events are forwarded to the registered WebSockerListener objects,
 * each call inside its own catch. sendMessage pushes text to one group or to all sessions and
 * prunes the closed sessions it finds. Registry changes happen under the write lock and sends
 * under the read lock.
 */
package kd.bos.msgjet.websocket;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.Constants;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * server socket
 */
@WebSocket(maxTextMessageSize = 128 * 1024,maxBinaryMessageSize = 128 * 1024)
public class MsgWebSocket
{
	/**
	 * Maps a group id to its sessions. The inner sets are plain HashSets guarded by the read/write
	 * lock, and a group entry stays even when its set is empty.
	 */
	private static Map<String,Set<Session>> map = new ConcurrentHashMap<>();
	/**
	 * Reverse index that removeSession uses to find which group set to clean.
	 */
	private static Map<Session,String> sessionIdentifyMap = new ConcurrentHashMap<>();
	private static Set<Session> allSessionSet = Collections.synchronizedSet(new HashSet<>());
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private static ReadLock rlock = lock.readLock();
	private static WriteLock wlock = lock.writeLock();
	/**
	 * Keyed by listener class name, so registering a second instance of the same class replaces
	 * the first.
	 */
	private Map<String , WebSockerListener> listeners = new ConcurrentHashMap<>();
	private static Log log = LogFactory.getLog(MsgWebSocket.class);
	
	@OnWebSocketConnect
	public void onConnect(Session session) throws Exception {
		if(session.isOpen()) {
			// Only the first value of a repeated token parameter is checked; an absent parameter
			// counts as invalid.
			List<String> tokenLs = session.getUpgradeRequest().getParameterMap().get(Constants.TOKEN);
			boolean isValite = false;
			String token = null;
			if(tokenLs !=null) {
				token = tokenLs.get(0);
				isValite = TokenUtils.checkToken(token);
			}
			if(!isValite) {
				session.close();
				return ;
			}
			// A session without identifytype is still added to allSessionSet below, but it joins
			// no group and listeners get no onConnect for it.
			List<String> identifyLs = session.getUpgradeRequest().getParameterMap().get("identifytype");
			try {
				wlock.lock();
				if(identifyLs !=null) {
					String ident = identifyLs.get(0);
					if(identifyLs != null && ident!=null) {
						getIdentifySet(ident).add(session);
						sessionIdentifyMap.put(session, ident);
						String finalToken = token;
						// Listeners run while the write lock is held, so a slow onConnect delays
						// other connects, closes and sends.
						listeners.forEach((k,v) ->{
							try {
								v.onConnect(session, finalToken, ident);
							} catch (Exception e) {
								log.error(e);
							}
						});
					}
				}
				allSessionSet.add(session);
				
			}finally {
				wlock.unlock();
			}
		}
	}
	@OnWebSocketMessage
	public void onMessage(Session session, String msg) {
		listeners.forEach((k,v) ->{
			try {
				v.onMessage(session, msg);
			} catch (Exception e) {
				log.error(e);
			}
		});
	}
	
	/**
	 * Double-checked creation: the unsynchronized get is the fast path, and the second get inside
	 * the class lock stops two threads from each installing a set for the same id. sendMessage and
	 * removeSession also call this, so looking up an unknown id leaves an empty set registered.
	 */
	private static Set<Session> getIdentifySet(String id){
		Set<Session> set = map.get(id);
		if(set == null) {
			synchronized(MsgWebSocket.class) {
				set = map.get(id);
				if(set == null) {
					set = new HashSet<>();
					map.put(id,set);
				}
			}
		}
		return set;
	}

	/**
	 * Close handler despite its name. It drops the session from every registry, then notifies
	 * listeners only when both the token and identifytype parameters were present; the token is
	 * not rechecked.
	 */
	@OnWebSocketClose
	public void onWebSocketBinary(Session session, int statusCode, String reason)
	{		
		try {
			wlock.lock();
			removeSession(session);
		}finally {
			wlock.unlock();
		}
		// Identity is read again from the upgrade request because the sessionIdentifyMap entry was
		// already removed above.
		List<String> tokenLs = session.getUpgradeRequest().getParameterMap().get(Constants.TOKEN);
		List<String> identifyLs = session.getUpgradeRequest().getParameterMap().get("identifytype");
		if(tokenLs != null && identifyLs != null) {
			String token = tokenLs.get(0);
			String ident = identifyLs.get(0);
			listeners.forEach((k,v) ->{
				try {
					v.onClose(session, token, ident);
				} catch (Exception e) {
					log.error(e);
				}
			});
		}
	}
	/**
	 * Caller must hold the write lock; a session unknown to the registries is simply ignored.
	 */
	private static void removeSession(Session session) {
		allSessionSet.remove(session);
		String ident = sessionIdentifyMap.get(session);
		sessionIdentifyMap.remove(session);
		if(ident!=null) {
			getIdentifySet(ident).remove(session);
		}
	}
	/**
	 * A null identifyId broadcasts to every session. sendStringByFuture sends asynchronously and
	 * its futures are not awaited, so delivery failures are not seen here.
	 */
	public static void sendMessage(String identifyId, String msg){
		log.info("sendBrowerMsg from websocket:"+identifyId+",message:"+msg);
		Set<Session> targets;
		 if(identifyId==null) {
			targets = allSessionSet;
		}else {
			targets = getIdentifySet(identifyId);
		}
		 // Closed sessions are collected first and removed after the read lock is released,
		 // because a ReentrantReadWriteLock read lock cannot be upgraded to the write lock.
		 Set<Session> removeSet = new HashSet<>();
		try {
			rlock.lock();
			targets.forEach(session->{
				if(session.isOpen()) {
					session.getRemote().sendStringByFuture(msg);
				}else {
					removeSet.add(session);
				}
			});
		}finally {
			rlock.unlock();
		}
		if(!removeSet.isEmpty()) {
			try {
				wlock.lock();
				removeSet.forEach(session->{
					removeSession(session);
				});
			}finally {
				wlock.unlock();
			}
		}
	}
	public void registerListener(WebSockerListener listener) {
		listeners.put(listener.getClass().getName(), listener);
	}
}
