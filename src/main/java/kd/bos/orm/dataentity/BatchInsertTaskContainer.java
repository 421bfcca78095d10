/*
 * Routes inserts into one BatchInsertData per table, then turns them into insert tasks, one per
 * column group of each table. Every task created for a table reads that table's live row list
 * rather than a copy, each picking out its own columns. Each task gets a level derived from the
 * table's level and whether it targets the main group or a named one.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;

public class BatchInsertTaskContainer {

	private Map<DbMetadataTable, BatchInsertData> _dataSet = new HashMap<>();

	/**
	 * Caches the last table served, so consecutive inserts into the same table skip the map
	 * lookup.
	 */
	private Tuple<DbMetadataTable, BatchInsertData> _last;

	private DBRoute dbRoute;

	public BatchInsertTaskContainer(DBRoute dbRoute) {
		this.dbRoute = dbRoute;
	}

	public void insert(DbMetadataTable table, IColumnValuePair[] inputValues, IColumnValuePair oid) {
		this.getBatchInsertData(table).insert(inputValues, oid);
	}

	private BatchInsertData getBatchInsertData(DbMetadataTable table) {
		// Compares by reference; an equal but distinct table object falls through to the map,
		// which uses equals and hashCode.
		if ((this._last != null) && (this._last.item1 == table)) {
			return this._last.item2;
		}

		BatchInsertData task = this._dataSet.get(table);
		if (task == null) {
			task = new BatchInsertData(table);
			this._dataSet.put(table, task);
		}

		this._last = new Tuple(table, task);
		return task;
	}

	public IDatabaseTask[] createTasks() {
		List<IDatabaseTask> result = new ArrayList<IDatabaseTask>();
		for (BatchInsertData data : this._dataSet.values()) {
			DbMetadataTable table = data.getTable();
			int tableLevel = CRUDHelper.getTableLevel(table);
			List<Tuple<String, DbMetadataColumn[]>> columnsByTableGroup = table.getColumnsByTableGroup();

			for (Tuple<String, DbMetadataColumn[]> group : columnsByTableGroup) {
				String groupName = group.item1;
				DbMetadataColumn[] columns = group.item2;
				// When this option is on, a named group's column list gets the parent relation's
				// child column appended, so rows in that extra table carry the link to the parent.
				// The main group's list is left unchanged.
				if ((CRUDHelper.getExTableHaveRelitionField()) && (table.getParentRelation() != null)) {
					if (StringUtils.isNotBlank(groupName)) {
						DbMetadataColumn[] columns2 = new DbMetadataColumn[columns.length + 1];
						System.arraycopy(columns, 0, columns2, 0, columns.length);
						columns2[columns.length] = table.getParentRelation().getChildColumn();
						columns = columns2;
					}
				}

				// The main group gets the odd level tableLevel*2-1 and a named group the next even
				// one: table level 2 gives 3 and 4.
				int level = tableLevel * 2 - (StringUtils.isBlank(groupName) ? 1 : 0);

				BatchInsertTask task = new BatchInsertTask(this.dbRoute,
						CRUDHelper.getTableNameWithGroup(table.getName(), groupName), columns, level, data.getRows());
				result.add(task);
			}
		}
		return result.toArray(new IDatabaseTask[result.size()]);
	}
}
