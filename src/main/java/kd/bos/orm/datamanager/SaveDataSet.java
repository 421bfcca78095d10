package kd.bos.orm.datamanager;

import kd.bos.dataentity.collections.KeyedCollectionBase;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.ISaveDataTable;

/**
 * 一次保存涉及的全部表，按表名索引。
 */
public final class SaveDataSet implements ISaveDataSet {

	private KeyedCollectionBase<String, ISaveDataTable> tables = new KeyedCollectionBase<String, ISaveDataTable>() {
		private static final long serialVersionUID = 1L;

		@Override
		protected String getItemKey(ISaveDataTable item) {
			return item.getSchema().getName();
		}
	};

	public KeyedCollectionBase<String, ISaveDataTable> getTables() {
		return tables;
	}

	/**
	 * Each table is compared with the key snapshot of the same name to decide which rows are
	 * inserted, updated or deleted; a table with no snapshot inserts every row.
	 */
	public void analyseRows(PkSnapshotSet snapshotSet) {
		for (ISaveDataTable table : tables) {
			PkSnapshot tableSnapshot = null;
			if (snapshotSet != null) {
				for (PkSnapshot snapshot : snapshotSet.Snapshots) {
					if (table.getSchema().getName().equals(snapshot.TableName)) {
						tableSnapshot = snapshot;
						break;
					}
				}
			}
			((SaveDataTable) table).analyseRows(tableSnapshot);
		}
	}
}
