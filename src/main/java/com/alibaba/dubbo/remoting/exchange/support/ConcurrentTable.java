/*
 * Two-level map that stores values by row key and then column key, with each row a
 * ConcurrentHashMap created on first access.
 */
package com.alibaba.dubbo.remoting.exchange.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 提供双层key的二维结构保存值的线程安全map实现
 */
public class ConcurrentTable<R, C, V>{

	/**
	 * Static, so every ConcurrentTable instance shares the same rows. Rows are never removed, and
	 * calling remove or row on an unknown key leaves an empty row behind.
	 */
	private static Map<Object, Map<Object, Object>> processingRequest = new ConcurrentHashMap<>();

	public void put(R rowKey, C columnKey, V value){
		getOrCreate(rowKey).put(columnKey, value);
	}
	
	public void remove(R rowKey, C columnKey){
		getOrCreate(rowKey).remove(columnKey);
	}
	
	public Map<C,V> row(R rowKey){
		return getOrCreate(rowKey);
	}
	

	@SuppressWarnings("unchecked")
	private Map<C,V> getOrCreate(R rowKey) {
        Map<C,V> m = (Map<C,V>) processingRequest.get(rowKey);
        if (m == null) {
            // Rechecked under the lock so that concurrent callers missing the same row end up
            // sharing one map.
            synchronized (processingRequest) {
                m = (Map<C,V>) processingRequest.get(rowKey);
                if (m == null) {
                	m=new ConcurrentHashMap<C, V>();
                	processingRequest.put(rowKey, (Map<Object, Object>) m);
                }
            }
        }
        return m;
        
	}
}
