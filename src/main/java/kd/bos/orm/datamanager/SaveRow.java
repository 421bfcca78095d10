/*
 * Collects one row's key, parent key, operation, locale, version and dirty column values.
 * RebuildOutputValues derives the output list from the dirty list, so it must be run again
 * whenever the dirty values change.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.AutoSync;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;

/**
 * 待保存的一行：主键、父主键、要写入的（脏）列值及保存方式。
 */
public final class SaveRow implements ISaveMetaRow {
	private IColumnValuePair oid;
	private IColumnValuePair parentOid;
	private RowOperateType operate;
	/**
	 * Starts empty and is returned live, so callers add pairs through the getter.
	 */
	private List<IColumnValuePair> dirtyValues = new ArrayList<IColumnValuePair>();
	/**
	 * Null until RebuildOutputValues or setOutputValues runs.
	 */
	private List<IColumnValuePair> outputValues;
	private IColumnValuePair locale;
	private IColumnValuePair version;

	public IColumnValuePair getOid() {
		return oid;
	}

	public void setOid(IColumnValuePair oid) {
		this.oid = oid;
	}

	public IColumnValuePair getParentOid() {
		return parentOid;
	}

	public void setParentOid(IColumnValuePair value) {
		this.parentOid = value;
	}

	public RowOperateType getOperate() {
		return operate;
	}

	public void setOperate(RowOperateType operate) {
		this.operate = operate;
	}

	public List<IColumnValuePair> getDirtyValues() {
		return dirtyValues;
	}

	public List<IColumnValuePair> getOutputValues() {
		return outputValues;
	}

	public void setOutputValues(List<IColumnValuePair> value) {
		this.outputValues = value;
	}

	public IColumnValuePair getLocale() {
		return locale;
	}

	public void setLocale(IColumnValuePair value) {
		this.locale = value;
	}

	public IColumnValuePair getVersion() {
		return version;
	}

	public void setVersion(IColumnValuePair value) {
		this.version = value;
	}

	/**
	 * The output values are the written columns whose value the database generates (AutoSync
	 * other than Never), to be read back after the write.
	 */
	public void RebuildOutputValues() {
		List<IColumnValuePair> list = new ArrayList<IColumnValuePair>();
		for (IColumnValuePair pair : dirtyValues) {
			// A pair without a column is skipped, since it has no AutoSync setting to check.
			if (pair.getColumn() != null && pair.getColumn().getAutoSync() != AutoSync.Never) {
				list.add(pair);
			}
		}
		// The old list is replaced rather than added to, so calling this twice gives the same
		// result.
		outputValues = list;
	}
}
