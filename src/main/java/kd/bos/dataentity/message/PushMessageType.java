/*
 * Two kinds of push message; PushMessageBuilder defaults to FormCommand.
 */
package kd.bos.dataentity.message;

public enum PushMessageType {
	/**
	 * 更新Tag
	 */
	UpdateTag,

	/**
	 * 执行表单命令
	 */
	FormCommand
}
