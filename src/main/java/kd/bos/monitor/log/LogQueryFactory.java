/*
 * Hands out one shared HttpESLogQuery, created when the class is first loaded.
 */
package kd.bos.monitor.log;

public class LogQueryFactory {

	private static final LogQuery logQuery = new HttpESLogQuery();

	public static LogQuery getLogQuery() {
		return logQuery;
	}
}
