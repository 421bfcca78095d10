/*
 * Both methods return constants, so every caller gets the same pair of strategies.
 */
package kd.bos.orm.query;

import kd.bos.db.tx.JoinInSameDBStrategy;

/**
 * 同库join查询策略：先在读写库中join，不再尝试第二策略。
 */
public class JoinInSameDBStrategyCtrl {

	public static JoinInSameDBStrategy first() {
		return JoinInSameDBStrategy.join_rw_first;
	}

	public static JoinInSameDBStrategy second() {
		return JoinInSameDBStrategy.no_join;
	}
}
