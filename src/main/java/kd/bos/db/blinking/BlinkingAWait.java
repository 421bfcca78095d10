/*
 * Decides whether reads of a set of tables may go ahead, by reporting for each table whether it is
 * synced and whether its position has caught up. The defaults here mark every table as neither.
 */
package kd.bos.db.blinking;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.datasource.DBConfig;

public interface BlinkingAWait {
	default Set<BlinkingTableInfo> syncInfo(DBConfig conf, Set<String> refTables) {
		Set<BlinkingTableInfo> rv = new HashSet<>();
		for (String tableName : refTables) {
			BlinkingTableInfo bti = new BlinkingTableInfo();
			bti.setTableName(tableName);
			bti.setLast(false);
			bti.setSync(false);
			rv.add(bti);
		}
		return rv;
	}

	/**
	 * True only when every entry is both sync and last. An empty set yields true, while any table
	 * under the default syncInfo yields false.
	 */
	default boolean isLastAt(DBConfig conf, Set<String> refTables) {
		Set<BlinkingTableInfo> ss = syncInfo(conf, refTables);
		for (BlinkingTableInfo ti : ss) {
			if (!ti.isSync() || !ti.isLast()) {
				return false;
			}
		}
		return true;
	}
}
