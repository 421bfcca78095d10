/*
 * Creates heap stores that all share one global row-limit policy, built lazily from the
 * algo.heapcache.globalMaxRows system property with a default of 1000000. Once the policy exists,
 * each later store creation rereads the property and applies a positive value to the existing
 * policy.
 */
package kd.bos.algo.dataset.store.heap;

public class HeapStoreFactory {
	/**
	*全局最大行安全数量1000000
	*/
	private static int default_globalHeapMaxRowsLimit = 1000000;

	private static String KEY_HEAPCACHE_GLOBALMAXROWS = "algo.heapcache.globalMaxRows";
	
	private static HeapLimitPolicy getPolicy(){
		return getGlobalPolicy();
	}
	
	private static int parseInt(String str) {
		try {
			return Integer.parseInt(str);
		}catch(Throwable t) {
			// Any parse failure yields -1, which both callers reject.
			return -1;
		}
	}
	
	private static Object createGlobalLock = new Object();
	private static volatile GlobalMaxRowsLimitPolicy globalPolicy=null;
	private static GlobalMaxRowsLimitPolicy createGlobalPolicy() {
		synchronized(createGlobalLock) {
			if(globalPolicy!=null) return globalPolicy;
			String str=System.getProperty(KEY_HEAPCACHE_GLOBALMAXROWS);
			if(str==null) {
				return new GlobalMaxRowsLimitPolicy(default_globalHeapMaxRowsLimit);
			}
			int heapMaxRowsLimit=parseInt(str);
			// Negative values fall back to the default. 0 is accepted, and a limit of 0 admits no
			// row.
			if(heapMaxRowsLimit<0) {
				return new GlobalMaxRowsLimitPolicy(default_globalHeapMaxRowsLimit);
			}
			return new GlobalMaxRowsLimitPolicy(heapMaxRowsLimit);
		}
	}
	private static HeapLimitPolicy getGlobalPolicy() {
		if(globalPolicy==null){
			synchronized(createGlobalLock) {
				// Creation is double-checked under createGlobalLock, and the volatile field makes
				// the built policy visible to other threads.
				if(globalPolicy==null) globalPolicy=createGlobalPolicy();
			}
		}else {
			String str = System.getProperty(KEY_HEAPCACHE_GLOBALMAXROWS);
			if(str!=null) {
				int heapMaxRowsLimit = parseInt(str);
				// A new property value changes the shared limit for rows admitted from now on.
				// Rows already counted stay counted.
				if(heapMaxRowsLimit>0) {
					globalPolicy.setMaxRowsLimit(heapMaxRowsLimit);
				}
			}
		}
		return globalPolicy;
	}

	public static HeapStore createHeapSequenceStore() {
		HeapLimitPolicy policy=getPolicy();
		return new HeapSequenceStore(policy);
	}
	
	public static HeapStore createHeapOrderStore(int[] orderIndexes, boolean[] descs) {
		HeapLimitPolicy policy=getPolicy();
		return new HeapOrderStore(policy,orderIndexes,descs);
	}
	
}
