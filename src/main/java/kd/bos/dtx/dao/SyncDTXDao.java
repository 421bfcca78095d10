/*
 * Maps XidInfo to the two-column sync table with the xid first as its key; toRow and fromRow keep
 * the order of the columns passed to DTXDao.
 */
package kd.bos.dtx.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dtx.XidInfo;

/**
 * 同步事务号表
 */
public class SyncDTXDao extends DTXDao<XidInfo> {

	public SyncDTXDao() {
		super("T_DTX_SYNC", "fxid", "fopcode");
	}

	@Override
	protected Object[] toRow(XidInfo info) {
		return new Object[] { info.getXid(), info.getOpCode() };
	}

	@Override
	protected XidInfo fromRow(ResultSet rs) throws SQLException {
		return new XidInfo(rs.getString(1), rs.getString(2));
	}

}
