package kd.bos.dataentity.message;

/**
 * Delivery scope of a push, from the narrowest (page) to the widest (tenant).
 */
public enum PushMessageRange {
	/**
	 * 当前页面
	 */
	RootPage,

	/**
	 * 当前会话
	 */
	Session,

	/**
	 * 当前账号
	 */
	Account,

	/**
	 * 当前租户
	 */
	Tenant
}
