/*
 * Searches log records by the given filters, a result size, a time window and a keyword, and
 * returns them in a QueryResult.
 */
package kd.bos.monitor.log;

public interface LogQuery {

	QueryResult query(String appName, String className, String methodName, String instanceId, String traceId,
			String userId, String userName, String tenantId, String accountId, String level, int size,
			int timeEndHourOffSet, int timeRangeMinutes, String keyword, String slowLogger);
}
