/*
 * Wraps one distributed sessionless cache region that holds prompt-word entries grouped by type
 * and key. The type name for translations includes the current account, so each account's entries
 * are stored and cleared separately. A marker value separates keys already checked and found
 * absent from keys never loaded: isLoaded accepts any non-empty value, while isData also excludes
 * the marker.
 */
package kd.bos.dataentity.resource.cache;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class PromptWordCacheMrg {
	// region Base
	/**
	 * 按照命名空间缓存
	 */
	private static final String BS_PROMPT_WORD_REGION = "Prompt_Word";
	/**
	 * 数据源缓存
	 */
	private static DistributeSessionlessCache cache=CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(BS_PROMPT_WORD_REGION);

	private static final String BS_PROMPT_WORD = "BS_PROMPT_WORD_";
	
	private static String getAcctId() {
		String acctId = CacheKeyUtil.getAcctId();
		// A null or empty account ID stops every account-scoped call with an exception.
		if (acctId == null || acctId.length() == 0) {
			throw new RuntimeException("当前租户为空.");
		}
		return acctId;
	}
	// endregion
	
	// region 缓存类型定义
	
	// 提示词	
	public final static String DATA_PROMPT_WORD_RES = "BS_PROMPT_WORD_RES";
	/**
	 * Example: account 100 gives the type BS_PROMPT_WORD_RES_100.
	 */
	public static String getType4PromptWordRes() {
		return DATA_PROMPT_WORD_RES + "_" + getAcctId();
	}	
	// endregion

	// Cache的基本操作	
	
	public static void clearAllCache() {
		
		// This clears only the current account's type and leaves other accounts' entries in place.
		cache.removeType(getType4PromptWordRes());	
	}
	
	public static void clearCache(String type) {		
		cache.removeType(type);
	}
	
	public static void clearCache(String type,String key) {
		cache.remove(type,key);
	}
	
	public static void clearCacheWithPrefix(String type, String keyPrefix) {
		
		// It reads every entry of the type and then removes matching keys one at a time; a null or
		// empty map removes nothing.
		Map<String, String> kvs = cache.getAll(type);
		if(kvs!=null && kvs.size()>0){
			for ( String key:kvs.keySet()) {
				if (key.startsWith(keyPrefix)) {
					cache.remove(type,key);
				}
			}
		}
	}
	
	public static String getCache(String type, String key) {		
		return cache.get(type, key);
	}
	
	public static void putCache(String type, String key, String value) {		
		cache.put(type, key, value);
	}
	
	public static void putCache(String type, Map<String, String> values){
		cache.put(type, values);
	}
	
	public static Map<String, String> getCache(String type) {
		return cache.getAll(type);
	}
	
	// 加了已加载数据的标识，区分数据没缓存和数据无结果
	public final static String LOADED = "DATA_LOADED"; 
	
	public static void loaded(String type, String key) {
		cache.put(type, key, PromptWordCacheMrg.LOADED );
	}
	
	/**
	 * This is true only for a non-empty value that is not the marker, which means a real
	 * translation.
	 */
	public static boolean isData(String value) {
		if (value == null || value.length() == 0)
			return false;
		
		return !value.equals(LOADED); 
	}
	
	public static boolean isLoaded(String value) {
		
		if (value == null || value.length() == 0){
			return false;
		}else{
			return true; 
		}
			
	}
}
