/*
 * Batches expiry refreshes: expireNow records a session with the current time, and a daemon Timer
 * calls runOnce every period milliseconds, starting at once, to push each session's remaining
 * timeout to the cache.
 */
package kd.bos.session.impl;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.session.SessionDAO;

public class ExpireDeamon {

	private RedisSessionableCache cache;
	private ConcurrentHashMap<String, Long> map = new ConcurrentHashMap<String, Long>();
	public ExpireDeamon(RedisSessionableCache cache, int period) {
		this.cache=cache;
		Timer timer=new Timer("SessionExpireDeamon", true);
		timer.schedule(createTimeTask(), 0, period);
	}

	private TimerTask createTimeTask(){
		return new TimerTask(){

			@Override
			public void run() {
				runOnce();
			}

		};
	}

	protected void runOnce(){
		if(map.isEmpty()){
			return;
		}
		HashMap<String, Long> todo=new HashMap<String, Long>();
		todo.putAll(map);
		// The two-argument remove deletes an entry only if its time is unchanged, so an expireNow
		// arriving during this pass survives for the next run.
		for(Entry<String, Long> entry : todo.entrySet()){
			map.remove(entry.getKey(), entry.getValue());
		}

		for(Entry<String, Long> entry : todo.entrySet()){
			_expire(entry.getKey(), entry.getValue());
		}
	}
	public void expireNow(String sessionId){
		map.put( sessionId, System.currentTimeMillis());
	}
	private void _expire(String sessionId, long timestamp) {
		// The cast applies before the division, e.g. 2500 ms elapsed gives 2 seconds.
		int delta=(int)(System.currentTimeMillis()-timestamp)/1000;
		int seconds=SessionDAO.getSessionTimeout()-delta;
		cache.expireAfter(sessionId, seconds);
	}
}
