package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.PkSnapshotSet;

/**
 * 运行时PkSnapshotSet协助类：每张表一个可追加主键的RuntimePkSnapshot。
 */
public final class RuntimePkSnapshotSet {
	public PkSnapshotSet PkSnapshotSet;
	public RuntimePkSnapshot[] Tables;

	/**
	 * Writes the collected keys of every table into its snapshot.
	 */
	public void complete() {
		for (RuntimePkSnapshot table : Tables) {
			table.complete();
		}
	}
}
