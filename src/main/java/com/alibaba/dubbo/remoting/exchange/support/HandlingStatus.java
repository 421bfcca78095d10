/*
 * Tracks the requests a server is handling, keyed by client instance id and then request id, with
 * the start time in milliseconds as the value; Pong reads it to report each client's in-flight
 * request ids.
 */
package com.alibaba.dubbo.remoting.exchange.support;

import com.alibaba.dubbo.common.logger.Logger;
import com.alibaba.dubbo.common.logger.LoggerFactory;

import java.util.Map;

/**
 * 处理中请求状态
 *
 */
public class HandlingStatus {
	private static ConcurrentTable<String,Long,Long> processingRequest=new ConcurrentTable<String,Long,Long>();
	
    protected static final Logger logger = LoggerFactory.getLogger(HandlingStatus.class);
    
	public static void beginHandleRequest(String clientInstanceId,long rid){
		logger.info("beginHandleRequest requestId:"+clientInstanceId+","+rid);
		processingRequest.put(clientInstanceId, rid,System.currentTimeMillis());
	}
	
	public static void endHandleRequest(String clientInstanceId,long rid) {
		logger.info("endHandleRequest requestId:"+clientInstanceId+","+rid);
		processingRequest.remove(clientInstanceId, rid);
	}

	public static Long[] getProcessingList(String clientInstanceId){
		Map<Long, Long> m=processingRequest.row(clientInstanceId);
		// Returns a copy of the ids; a client with no entries yields an empty array.
		return m.keySet().toArray(new Long[0]);
	}
	
}
