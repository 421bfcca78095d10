/*
 * Maps RetryInfo to a three-column table keyed by its id, with the xid and operation code after
 * it.
 */
package kd.bos.dtx.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dtx.model.RetryInfo;

/**
 * 已消费事务号表
 */
public class SyncRetryDTXDao extends DTXDao<RetryInfo> {

	public SyncRetryDTXDao() {
		super("T_DTX_SYNCRETRY", "fid", "fxid", "fopcode");
	}

	@Override
	protected Object[] toRow(RetryInfo info) {
		return new Object[] { info.getId(), info.getXid(), info.getOpCode() };
	}

	@Override
	protected RetryInfo fromRow(ResultSet rs) throws SQLException {
		// The constructor takes only id and xid, so the third column is set afterwards.
		RetryInfo info = new RetryInfo(rs.getString(1), rs.getString(2));
		info.setOpCode(rs.getString(3));
		return info;
	}

}
