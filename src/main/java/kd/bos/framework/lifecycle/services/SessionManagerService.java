/*
 * Runs a background thread that repeatedly finds sessions that no longer exist in the cache and
 * cleans them up. Each cycle queues commands on a pipelined RedisSessionableCache. It fetches the
 * map of session id to tenant/account string and checks each id for existence. For each missing
 * session it calls the SessionManagerListener destroy hooks and removes the id. The loop runs
 * while the volatile isStarted flag holds, so stop ends it after the current wait.
 */
package kd.bos.framework.lifecycle.services;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.services.sessionmanager.SessionManagerListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;

/**
 *	session定时回收服务
 */
public class SessionManagerService implements Service {

	private volatile boolean isStarted = false;
	private static RedisSessionableCache cache;
	/*
	 * 一秒对应的纳秒数
	 */
	private long sleeptimes = 1000000000L;
	
	/*
	 * session扫描周期
	 */
	private static final String SESSIONM_MANAGER_SLEEP_SECONDS = "sessionmanager.sleepsecond";
	
	/*
	 * 分隔 租户id与账号id
	 */
	private static final String SESSION_ACCOUNT_SPLITSTR = "@@@";
	
	private static Log log = LogFactory.getLog(SessionManagerService.class);
	
	@Override
	public String getName() {
		return "SessionIdManager";
	}

	@Override
	public void start() {
		cache = new RedisSessionableCache();
		cache.pipelinedMode();
		isStarted=true;
		// The interval comes from the sessionmanager.sleepsecond system property and defaults to
		// 5. A value that is not an integer makes Integer.valueOf throw out of start.
		int sleepsecond = Integer.valueOf(System.getProperty(SESSIONM_MANAGER_SLEEP_SECONDS,"5"));
		new Thread(()->{
			
			while(isStarted){
				try {	
					// Flushes anything still queued, so the id-map result lands at index 0 of the
					// next sync.
					cache.syncAndReturn();//同步一下，避免出现串行
					
					cache.getPartSessionIdsWithAccountId();
					List<Object> ls = cache.syncAndReturn();
					
					@SuppressWarnings("unchecked")
					Map<String, String> sessions = (Map<String, String>) ls.get(0);
					String[] sessionids = sessions.keySet().toArray(new String[0]);
					
					for(String sessionId:sessionids){
						cache.existsSession(sessionId);
					}
					// Results come back in queue order, so existsls.get(i) is the existence check
					// for sessionids[i].
					List<Object> existsls = cache.syncAndReturn();
					
					try {	
						for(int i =0;i<sessionids.length;i++){
							if(Boolean.FALSE.equals(existsls.get(i))){
								
								String sessionId= sessionids[i];
								String sessionaccountid = sessions.get(sessionId);

								//do session time out listener
								RequestContext rc = RequestContextCreator.createOnlySession(sessionId);
								// "t1@@@a1" gives tenant t1 and account a1. A value with no
								// separator, or with more than one, is kept whole as the account
								// id.
								String[] ids = sessionaccountid.split(SESSION_ACCOUNT_SPLITSTR);
								if(ids.length == 2){
									rc.setTenantId(ids[0]);
									rc.setAccountId(ids[1]);
								}else{
									rc.setAccountId(sessionaccountid);
								}
								rc.setTraceId(TraceIdUtil.createTraceIdString());
								
								log.warn("session has time out with sessionid: "+sessionId+", tenant&account: "+ sessionaccountid);
								
								SessionManagerListener.destory(sessionId);
								cache.removeSessionId(new String[] {sessionId});
							}
						}
					}finally{	
						cache.syncAndReturn();//同步一下，避免出现串行
					}
				} catch (Exception e) {
					log.warn(e);
				}
				// int times long gives a long: 5 seconds is 5 * 1000000000 = 5000000000 ns, which
				// is beyond the int range.
				LockSupport.parkNanos(sleepsecond*sleeptimes);
			}
			
		},"SessionIdRecyleManager").start();
	}


	@Override
	public void stop() {
		isStarted=false;
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

}
