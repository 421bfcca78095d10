package kd.bos.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.redis.RedisSessionableCache;

/**
 * 	会话查询
 * */
public class SessionQuery {
	
	/**
	 * One shared cache client for all queries; it lists session ids and reads their attributes
	 * without touching the sessions, so a listing does not extend their expiry.
	 */
	private static RedisSessionableCache cache = new RedisSessionableCache();
	
	/**
	 * 查询所有会话
	 * @param attributes 要获取的属性值 accountId tenantId userId等
	 * */
	public static List<Map<String,String>> getAllSessions(String[] attributes) {
		List<Map<String,String>> sessions = new ArrayList<Map<String,String>>();
		// Every session in the cache is scanned, with one attribute read per session, so cost
		// grows with the total session count.
		Set<String> sessionIds = cache.getSessionIds();
		for(String sessionId : sessionIds) {
			sessions.add(getAttributesAsMap(sessionId, attributes));
		}
		return sessions;
	}
	
	/**
	 * 查询某个账套的所有会话
	 * @param accountId 账套ID
	 * @param attributes 要获取的属性值 accountId tenantId userId等
	 * */
	public static List<Map<String,String>> getAllSessions(String accountId, String[] attributes) {
		List<Map<String,String>> sessions = new ArrayList<Map<String,String>>();
		List<String> lstAtt = new ArrayList<String>();
		for(String att : attributes) {
			lstAtt.add(att);
		}
		// The account id is needed for the filter below even if the caller did not ask for it, so
		// returned maps may hold it as an extra key.
		if(!lstAtt.contains(SesssionAttributes.key_accountId)) {
			lstAtt.add(SesssionAttributes.key_accountId);
		}
		// Sized exactly to the list so toArray fills this same array on every iteration instead of
		// allocating a new one.
		String[] atts = new String[lstAtt.size()];
		Set<String> sessionIds = cache.getSessionIds();
		for(String sessionId : sessionIds) {
			Map<String,String> ms = getAttributesAsMap(sessionId, lstAtt.toArray(atts));
			// accountId must not be null; the match ignores case, and sessions whose attributes
			// come back as null are skipped.
			if(ms != null && ms.containsKey(SesssionAttributes.key_accountId) && accountId.equalsIgnoreCase(ms.get(SesssionAttributes.key_accountId)) ){
				sessions.add(ms);
			}
		}
		return sessions;
	}
	
	/**
	 * 查询指定用户某个账套所有会话
	 * @param accountId 账套ID
	 * @param userId 用户ID
	 * @return 会话ID集合
	 * */
	public static List<String> getUserSessions(String accountId, String userId) {
		List<String> sessions = new ArrayList<String>();
		// These literals equal SesssionAttributes.key_accountId and key_userId, which the check
		// below reads.
		String[] atts = new String[] {"accountId","userId"};
		Set<String> sessionIds = cache.getSessionIds();
		for(String sessionId : sessionIds) {
			Map<String,String> ms = getAttributesAsMap(sessionId, atts);
			if(ms != null && 
					ms.containsKey(SesssionAttributes.key_accountId) && ms.containsKey(SesssionAttributes.key_userId) && 
					accountId.equalsIgnoreCase(ms.get(SesssionAttributes.key_accountId)) && 
					userId.equalsIgnoreCase(ms.get(SesssionAttributes.key_userId)) ){
				sessions.add(sessionId);
			}
		}
		return sessions;
	}
	
	/**
	 * 读取会话属性, 不更新会话时间戳
	 * */
	private static Map<String,String> getAttributesAsMap(String sessionId, String[] keys) {
		List<String> atts = cache.get(sessionId, keys);
		if (atts == null) {
			return null;
		}
		Map<String,String> result = new HashMap<String,String>(atts.size());
		for(int i = 0; i < keys.length; i++) {
			result.put(keys[i], atts.get(i));
		}
		return result;
	}
	
}
