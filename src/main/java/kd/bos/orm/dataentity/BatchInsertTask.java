/*
 * Writes a list of row arrays to one physical table as a single batched, parameterised INSERT. The
 * column list fixes both the SQL column order and which slot of each row is read, so a task can
 * take just the part of a full row that belongs to one table group. It returns the row count, not
 * a count reported by the database.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

public class BatchInsertTask implements IDatabaseTask {

	protected String tableName;

	protected List<Object[]> rows;

	private int level;

	/**
	 * Needs at least one column, since the trailing comma is removed without a check.
	 */
	protected DbMetadataColumn[] columns;

	protected DBRoute dbRoute;

	public BatchInsertTask(DBRoute dbRoute, String tableName, DbMetadataColumn[] columns, int level,
			List<Object[]> rows) {
		this.dbRoute = dbRoute;
		this.tableName = tableName;
		this.rows = rows;
		this.level = level;
		this.columns = columns;
	}

	@Override
	public int execute() {
		StringBuilder fields = new StringBuilder();
		StringBuilder parList = new StringBuilder();
		for (DbMetadataColumn column : this.columns) {
			fields.append(column.getName()).append(",");
			parList.append("?,");
		}

		// Drops the trailing comma, e.g. "fid,fname," becomes "fid,fname".
		fields = fields.deleteCharAt(fields.length() - 1);
		parList = parList.deleteCharAt(parList.length() - 1);

		String sql = "INSERT INTO " + this.tableName + "(" + fields + ") VALUES(" + parList + ")";
		List<Object[]> listParas = new ArrayList<Object[]>();

		for (Object[] row : this.rows) {
			SqlParameter[] parameters = new SqlParameter[this.columns.length];
			int i = 0;
			// Values are picked by each column's index into the full row, not by its position in
			// this task's column array.
			for (DbMetadataColumn column : this.columns) {
				parameters[i] = new SqlParameter(column.getName(), column.getDbType(),
						row[column.getColumnIndex()]);
				i++;
			}

			listParas.add(parameters);
		}

		DB.executeBatch(this.dbRoute, "/*ORM*/ " + sql, listParas);
		return this.rows.size();
	}

	@Override
	public int getLevel() {
		return this.level;
	}
}
