/*
 * Receives Druid stat-filter callbacks for statement execution, transactions, pool connections and
 * result sets, and ignores every one of them, since each overridden method has an empty body.
 */
package kd.bos.trace.instrument.druid;

import com.alibaba.druid.filter.stat.StatFilterContextListenerAdapter;

public class DruidStatFilterContextListener extends StatFilterContextListenerAdapter {
	public void addUpdateCount(int updateCount) {
	}

	public void addFetchRowCount(int fetchRowCount) {
	}

	public void executeBefore(String sql, boolean inTransaction) {
	}

	public void executeAfter(String sql, long nanos, Throwable error) {
	}

	public void commit() {
	}

	public void rollback() {
	}

	public void pool_connect() {
	}

	public void pool_close(long nanos) {
	}

	public void resultSet_open() {
	}

	public void resultSet_close(long nanos) {
	}
}
