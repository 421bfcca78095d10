/*
 * Pairs a transaction id with its operation code; both are fixed at construction and have getters
 * only.
 */
package kd.bos.dtx;

/**
 * 事务号记录: 在业务数据库事务中写入, 事务提交后消费端据此确认
 */
public class XidInfo {

	private String xid;

	private String opCode;

	public XidInfo(String xid, String opCode) {
		this.xid = xid;
		this.opCode = opCode;
	}

	public String getXid() {
		return xid;
	}

	public String getOpCode() {
		return opCode;
	}

}
