/*
 * One row to save: its oid, parent oid, insert, update or none operation, changed column values,
 * output values, and locale and version columns, each as a column-value pair.
 */
package kd.bos.dataentity.metadata;

import java.util.List;

/**
 * 要保存（新增或修改）的一行数据
 */
public interface ISaveMetaRow {
	IColumnValuePair getOid();

	IColumnValuePair getParentOid();

	void setParentOid(IColumnValuePair value);

	RowOperateType getOperate();

	List<IColumnValuePair> getDirtyValues();

	List<IColumnValuePair> getOutputValues();

	void setOutputValues(List<IColumnValuePair> value);

	IColumnValuePair getLocale();

	void setLocale(IColumnValuePair value);

	IColumnValuePair getVersion();

	void setVersion(IColumnValuePair value);
}
