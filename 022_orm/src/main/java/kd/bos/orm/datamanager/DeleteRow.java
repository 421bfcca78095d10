package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDeleteMetaRow;

/**
 * 待删除的一行：只有主键。
 */
public final class DeleteRow implements IDeleteMetaRow {
	private IColumnValuePair oid;

	public IColumnValuePair getOid() {
		return oid;
	}

	/**
	 * The key value of the row, as the table's snapshot holds it.
	 */
	public void setOid(Object oid) {
		this.oid = new SimpleColumnValuePair(null, oid);
	}
}
