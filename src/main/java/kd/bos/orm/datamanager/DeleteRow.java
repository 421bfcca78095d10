package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * 待删除的一行：只有主键。
 */
public final class DeleteRow implements IDeleteMetaRow {
	private final DbMetadataColumn pkColumn;
	private IColumnValuePair oid;

	/**
	 * pkColumn: the key column of the row's table.
	 */
	public DeleteRow(DbMetadataColumn pkColumn) {
		this.pkColumn = pkColumn;
	}

	public IColumnValuePair getOid() {
		return oid;
	}

	/**
	 * The key value of the row, as the table's snapshot holds it.
	 */
	public void setOid(Object oid) {
		this.oid = new SimpleColumnValuePair(pkColumn, oid);
	}
}
