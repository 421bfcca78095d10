/*
 * Declares the contract for fetching log entries by trace id with paging.
 */
package kd.tools.log.query;

public interface LogQuery {
	public QueryResult queryByTraceId(String traceId,String level,int size,int from);
}
