/*
 * Wraps one TXContext as the handle a caller holds for a transaction; the constructor registers
 * the handle on its context. close() ends the transaction through TX only when the context still
 * matches TX's current one. In every case it stops any duration audit that
 * __beginOfWrittedDuration started.
 */
package kd.bos.db.tx;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 事务控制句柄<br>
 * <b>注意1: </b>请使用 {@link TX#required()} 或 {@link TX#requiresNew()} 来创建事务<br>
 * <b>注意2: </b>无论事务是否产生异常，事务在离开时都要调用close()<br>
 *           例如：<code>TXHandle h = TX.requiresNew(); try{...} finally{h.close()} </code>
 */
public class TXHandle implements AutoCloseable {

	private static Log logger = LogFactory.getLog(TXHandle.class);

	/** 事务时长审计 */
	private static final String audit_tx_duration_name = "tx_duration";
	private TXContext tc;

	/** 运行时审计：最大事务时长 */
	private Auditable audit_max_writted_duration;

	TXHandle(TXContext tc) {
		this.tc = tc;
		tc.setHandle(this);
	}

	/**
	 * 标记此事务回滚
	 */
	public void markRollback() {
		this.tc.markRollback();
	}

	/**
	 * 结束事务句柄
	 */
	@Deprecated
	public void end() {
		close();
	}

	@Override
	public void close() {
		try {
			TXContext cur = TX.getCtx();
			// Handles must be closed in reverse order of creation; a mismatch is logged and
			// thrown, and TX.doEnd is skipped.
			if (cur != tc) {
				IllegalStateException e = new IllegalStateException("事务结束不正确(期望=" + tc + ", 实际=" + cur + ")");
				logger.error(e);
				throw e;
			}
			TX.doEnd();
		} finally {
			// Runs even when the mismatch throws, so the audit is closed and cleared either way.
			if (audit_max_writted_duration != null) {
				audit_max_writted_duration.close();
			}
			this.audit_max_writted_duration = null;
		}
	}

	/** @return 自身 */
	public TXHandle readOnlyFirst() {
		this.tc.setReadOnlyFirst(true);
		return this;
	}

	public void __beginOfWrittedDuration() {
		// Starts the audit once per handle; later calls are ignored until close resets the field.
		if (this.audit_max_writted_duration == null) {
			this.audit_max_writted_duration = Audit.audit(audit_tx_duration_name, this.tc);
		}
	}

	@Override
	public String toString() {
		return this.tc.toString() + " [PARENT]=" + this.tc.parent();
	}
}
