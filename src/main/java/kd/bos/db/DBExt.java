/*
 * Public entry points that forward to DB's package-private queryDataSet and queryPeekingDataSet.
 * They let callers outside the package supply a splitting-read connection provider and query
 * metadata, with tracing and auditing handled inside DB.
 */
package kd.bos.db;

import kd.bos.algo.DataSet;

/*
 * DB的对外扩展
 */
public final class DBExt {

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params, SplittingReadConnectionProvider srcp,
			QueryMeta queryMeta) {
		return DB.queryDataSet(algoKey, route, sql, params, srcp, queryMeta);
	}
	
	public static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute route, String sql, Object[] params,
			int peekingSize, SplittingReadConnectionProvider srcp, QueryMeta queryMeta) {
		return DB.queryPeekingDataSet(algoKey, route, sql, params, peekingSize, srcp, queryMeta);
	}

}
