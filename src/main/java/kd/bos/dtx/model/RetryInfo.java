/*
 * Record of id, xid and operation code; id and xid are fixed at construction while opCode is set
 * later through its setter.
 */
package kd.bos.dtx.model;

/**
 * 已消费记录: 同一事务号只消费一次
 */
public class RetryInfo {

	private String id;

	private String xid;

	private String opCode;

	public RetryInfo(String id, String xid) {
		this.id = id;
		this.xid = xid;
	}

	public String getId() {
		return id;
	}

	public String getXid() {
		return xid;
	}

	public String getOpCode() {
		return opCode;
	}

	public void setOpCode(String opCode) {
		this.opCode = opCode;
	}

}
