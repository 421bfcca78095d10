/*
 * Writes each audit message as one warning line to this class's log.
 */
package kd.bos.audit.orm;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 审计无过滤条件、无top限制的查询：记入日志。
 */
public class NoFilterQuery {
	private static Log log = LogFactory.getLog(NoFilterQuery.class);

	public static void audit(String message) {
		log.warn(message);
	}
}
