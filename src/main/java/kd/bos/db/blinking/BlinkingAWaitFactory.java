/*
 * Picks the table-wait strategy from the blinking flags in BlinkingUtil. Both strategies are
 * single shared instances created once in the static block.
 */
package kd.bos.db.blinking;

import java.util.HashMap;
import java.util.Map;

public class BlinkingAWaitFactory {
	public enum WaitType {
		NONE, TABLESYNC
	}

	private static Map<WaitType, BlinkingAWait> waitMap = new HashMap<>();
	static {
		waitMap.put(WaitType.NONE, new BlinkingAWaitNone());
		waitMap.put(WaitType.TABLESYNC, new BlinkingAWaitTablesSync());
	}

	/**
	 * NONE is chosen when blinking is off, the Redis URL property is missing or empty, or the live
	 * check failed. TABLESYNC is chosen only when all three pass.
	 */
	public static BlinkingAWait getBlinkingAWaitor() {
		String url = BlinkingUtil.getBlinkingRedisUrl();
		if (!BlinkingUtil.isBlinkingEnable() || null == url || url.length() == 0) {
			return getBlinkingAWaitor(WaitType.NONE);
		}

		if (!BlinkingUtil.isBlinkingLive()) {
			return getBlinkingAWaitor(WaitType.NONE);
		} else {
			return getBlinkingAWaitor(WaitType.TABLESYNC);
		}
	}

	private static BlinkingAWait getBlinkingAWaitor(WaitType type) {
		return waitMap.get(type);
	}
}
