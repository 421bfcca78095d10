/*
 * Choices for which connection joins the transaction when several databases on one server take
 * part in it.
 */
package kd.bos.db.tx;

/**
 * 用于描述同数据库中的多个不同库连同同一事务时采用那个连接的策略
 *
 */
public enum JoinInSameDBStrategy {
	join_rw_first("优先在读写库中join"),
	join_r_first("优先在只写库中join"),
	no_join("不join");
	
	private String desc;
	
	private JoinInSameDBStrategy(String desc) {
		this.desc = desc;
	}
	
	
	public String getDesc() {
		return desc;
	}
}
