/*
 * Groups updates into batches keyed by table and by the exact column list of each update, so every
 * row in a batch binds the same SET columns. Each batch is split into tasks per column group. Each
 * task updates its group's columns by primary key, using the batch's shared rows and id list.
 * Updates naming the same columns in a different order land in separate batches.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;

class BatchUpdateTaskContainer {

	/**
	 * Keyed by the string built in getBatchTaskKey.
	 */
	private Map<String, BatchUpdateData> _dataSet = new HashMap<>();

	private DBRoute dbRoute;

	public BatchUpdateTaskContainer(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	public void update(DbMetadataTable table, IColumnValuePair[] inputValues, IColumnValuePair oid) {
		this.getBatchUpdateData(getBatchTaskKey(table, inputValues)).insert(inputValues, oid);
	}

	private ThreeTuple<String, List<DbMetadataColumn>, DbMetadataTable> getBatchTaskKey(DbMetadataTable table,
			IColumnValuePair[] inputValues) {
		// The key is the column names joined by dots, then the table name: columns fname and
		// fnumber on table t_a give "fname.fnumber.t_a".
		StringBuilder key = new StringBuilder();
		List<DbMetadataColumn> columns = new ArrayList<DbMetadataColumn>(inputValues.length);
		for (IColumnValuePair colVal : inputValues) {
			key.append(colVal.getColumn().getName()).append(".");
			columns.add(colVal.getColumn());
		}

		key.append(table.getName());
		ThreeTuple<String, List<DbMetadataColumn>, DbMetadataTable> tuple = new ThreeTuple(key.toString(),
				columns, table);
		return tuple;
	}

	private BatchUpdateData getBatchUpdateData(
			ThreeTuple<String, List<DbMetadataColumn>, DbMetadataTable> key) {
		BatchUpdateData task = this._dataSet.get(key.item1);
		if (task == null) {
			// The column list comes from the first update with this key; later updates only add
			// rows and ids.
			task = new BatchUpdateData(key.item3, (List) key.item2);
			this._dataSet.put(key.item1, task);
		}

		return task;
	}

	public List<IDatabaseTask> createTasks() {
		List<IDatabaseTask> result = new ArrayList<IDatabaseTask>();
		for (BatchUpdateData data : this._dataSet.values()) {
			DbMetadataTable table = data.getTable();
			int tableLevel = CRUDHelper.getTableLevel(table);
			// Groups only the batch's own columns; a group holding none of them is skipped below.
			List<Tuple<String, DbMetadataColumn[]>> columnsByTableGroup = table
					.getColumnsByTableGroup(data.getColumns(), false, false);
			for (Tuple<String, DbMetadataColumn[]> group : columnsByTableGroup) {
				String groupName = group.item1;
				DbMetadataColumn[] columns = group.item2;
				if (columns.length <= 0) {
					continue;
				}

				// Same odd/even level scheme as for inserts, though BatchUpdateTask.getLevel
				// reports 0.
				int level = tableLevel * 2 - (StringUtils.isBlank(groupName) ? 1 : 0);

				BatchUpdateTask task = new BatchUpdateTask(dbRoute,
						CRUDHelper.getTableNameWithGroup(table.getName(), groupName), columns, data.getRows(),
						table.getPrimaryKey(), data.getIds(), level);
				result.add(task);
			}
		}
		return result;
	}
}
