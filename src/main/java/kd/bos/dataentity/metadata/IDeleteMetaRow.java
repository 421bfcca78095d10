/*
 * A row to delete, identified by the column and value of its oid.
 */
package kd.bos.dataentity.metadata;

/**
 * 要删除的一行数据
 */
public interface IDeleteMetaRow {
	IColumnValuePair getOid();
}
