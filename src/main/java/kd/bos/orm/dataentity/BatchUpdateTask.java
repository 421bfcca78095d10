/*
 * Writes rows as one batched UPDATE keyed on the primary key. Each row's values for the given
 * columns fill the SET placeholders, and the matching entry of the id list fills the WHERE
 * placeholder. It reuses the parent's fields and returns the row count.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

public class BatchUpdateTask extends BatchInsertTask {

	private DbMetadataColumn primaryKey;

	private List<Object> ids;

	public BatchUpdateTask(DBRoute dbRoute, String tableNameWithGroup, DbMetadataColumn[] columns, List<Object[]> rows,
			DbMetadataColumn primaryKey, List<Object> ids, int level) {
		super(dbRoute, tableNameWithGroup, columns, level, rows);
		this.primaryKey = primaryKey;
		this.ids = ids;
	}

	@Override
	public int execute() {
		StringBuilder fields = new StringBuilder();
		for (DbMetadataColumn column : this.columns) {
			fields.append(column.getName()).append("=?,");
		}

		fields.deleteCharAt(fields.length() - 1);

		String sql = "UPDATE " + this.tableName + " SET " + fields + " WHERE " + this.primaryKey.getName() + "=?";
		List<Object[]> listParas = new ArrayList<Object[]>();

		// j walks the id list in step with the rows, so ids needs at least as many entries as
		// there are rows.
		int j = 0;
		for (Object[] row : this.rows) {
			SqlParameter[] parameters = new SqlParameter[this.columns.length + 1];
			int i = 0;
			for (DbMetadataColumn column : this.columns) {
				parameters[i] = new SqlParameter(column.getName(), column.getDbType(),
						row[column.getColumnIndex()]);
				i++;
			}

			// The key parameter takes the last slot, matching the WHERE placeholder that follows
			// all the SET placeholders.
			parameters[i] = new SqlParameter(this.primaryKey.getName(), this.primaryKey.getDbType(),
					this.ids.get(j));
			listParas.add(parameters);
			j++;
		}

		DB.executeBatch(this.dbRoute, "/*ORM*/ " + sql, listParas);
		return this.rows.size();
	}

	@Override
	public int getLevel() {
		// Always 0, whatever level was passed to the constructor.
		return 0;
	}
}
