/*
 * Maps each constant to an int code; forValue scans the constants for a matching code. Only one
 * constant, Never with code 0, exists.
 */
package kd.bos.dataentity.entity;

/**
 * 字段值在保存后是否需要从数据库同步回实体
 */
public enum AutoSync {
	Never(0);

	private int intValue;

	AutoSync(int value) {
		intValue = value;
	}

	public int getValue() {
		return intValue;
	}

	/**
	 * Null for an unknown value.
	 */
	public static AutoSync forValue(int value) {
		for (AutoSync item : values()) {
			if (item.intValue == value) {
				return item;
			}
		}
		return null;
	}
}
