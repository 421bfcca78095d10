/*
 * Holds a fixed set of named actions for list changes and property changes; only getActionName
 * exposes their text.
 */
package kd.bos.dataentity.serialization;

/**
 * 序列化差异时记录的操作，名称为小写，读取时按小写比较
 */
public final class DcAction {
	public static final DcAction ListAction_Add = new DcAction("add");
	public static final DcAction ListAction_Remove = new DcAction("remove");
	public static final DcAction ListAction_Clear = new DcAction("clear");
	public static final DcAction ListAction_Edit = new DcAction("edit");
	public static final DcAction PropertyAction_Reset = new DcAction("reset");
	public static final DcAction PropertyAction_SetNull = new DcAction("setnull");

	private final String actionName;

	/**
	 * Private, so the six constants above are the only instances there can be.
	 */
	private DcAction(String actionName) {
		this.actionName = actionName;
	}

	public String getActionName() {
		return actionName;
	}
}
