/*
 * Counts transaction and connection events for TXStat's owner. enter/exit keep two stacks: a flag
 * for every entered transaction, and a trace span for root ones only. Root counts and the deepest
 * root nesting come from these. requestConnection stores each connection's acquisition time in a
 * map, and returnConnection replaces it with the elapsed time. The timing getters mix both kinds
 * of value, using hasCallClosed to tell them apart. When the outermost transaction exits, these
 * figures are sent to Audit.
 */
package kd.bos.db.tx;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.audit.Audit;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 事务统计<br>
 * 事务堆栈变化时，处理线程记录的事务事件，事务数量及连接使用统计
 */
public class TXStat {

	/** 入口TraceSpan：TX */
	private static final String trace_tx_name = "TX";
	/** TraceSpan : 事务堆栈深度 */
	private static final String trace_tx_tag_level_name = "level";
	/** TraceSpan : 事务堆栈详细内容 */
	private static final String trace_tx_tag_detail_name = "detail";

	/** 连接耗时审计 */
	private static final String audit_connection_cost_name = "connection_cost";
	/** 打开未关闭的连接 审计 */
	private static final String audit_connection_holding_name = "connection_holding";
	/** 总事务 审计 */
	private static final String audit_tx_times_name = "tx_times";

	/** 允许线程同时占有的最大连接数 */
	private static final int max_hold_count = 100;

	/** 最顶层事务计数器 */
	private int rootTXCount;
	/** 最大事务堆栈深度 */
	private int maxRootTXDeep;
	/** 持有的连接：未关闭时为获取时刻，关闭后为占用时长 */
	private Map<DelegateConnection, Long> connectionHoldMap = new ConcurrentHashMap<>();
	/** 已请求的连接数 */
	private int requestedConnection;

	/**
	 * Incremented on every returnConnection call, including connections that were never recorded
	 * in the map.
	 */
	private int returnedConnection;

	/**
	 * Number of root transactions currently open; maxRootTXDeep keeps its highest value.
	 */
	private int _currentTXDeep;

	/**
	 * One flag per open enter, popped by the matching exit, so calls must nest in LIFO order.
	 */
	private LinkedList<Boolean> isRootTXStack = new LinkedList<>();
	private LinkedList<TraceSpan> rootTraceSpanStack = new LinkedList<>();

	void enter(long txId, boolean isRootTX) {
		isRootTXStack.add(isRootTX);
		if (isRootTX) {
			//跟踪根级事务
			TraceSpan ts = Tracer.create(trace_tx_name, "enter-exit");
			if (TraceConfig.isTagEnable(trace_tx_name, trace_tx_tag_level_name)) {
				// The tag chains the enclosing root span's name when there is one; with an empty
				// stack and txId 42 the tag is "TX-42".
				String prefix = "TX-" + (rootTraceSpanStack.isEmpty() ? "" : rootTraceSpanStack.getLast().getName() + "-");
				ts.addTag(trace_tx_tag_level_name, prefix + txId);
			}
			rootTraceSpanStack.add(ts);

			rootTXCount++;
			_currentTXDeep++;
			if (maxRootTXDeep < _currentTXDeep) {
				maxRootTXDeep = _currentTXDeep;
			}
		}
	}

	void exit(TXContext tc) {
		// A span was pushed only for root entries, so only they pop and close one; removeLast on
		// an empty LinkedList throws NoSuchElementException.
		if (isRootTXStack.removeLast()) {
			_currentTXDeep--;
			TraceSpan ts = rootTraceSpanStack.removeLast();
			if (Tracer.isTracing() && TraceConfig.isTypeEnable(trace_tx_name) && TraceConfig.isTagEnable(trace_tx_name, trace_tx_tag_detail_name)) {
				ts.addTag(trace_tx_tag_detail_name, tc.toString());
			}
			ts.close();
		}

		// A null parent marks the outermost transaction; connection cost is audited only when
		// enabled, while tx_times is always sent.
		if (tc.parent() == null) {

			//根级事务结束
			if (Audit.isEnable(audit_connection_cost_name)) {
				Audit.auditDirect(audit_connection_cost_name, this.getRequestedConnection(), this.getConnectionHoldTimeMillis(), this.getMaxConnectionHoldTimeMillis());
			}

			Audit.auditDirect(audit_tx_times_name, this.getTXCount(), 0, 0);
		}
	}

	/** 统计数据库连接事件 */
	void requestConnection(DelegateConnection con) {
		this.requestedConnection++;
		// Pruning runs only above 100 entries, so the map can reach 101 before closed connections
		// are dropped; if none are closed, the request fails before the connection is recorded.
		if (this.connectionHoldMap.size() > max_hold_count) {
			// Iterates a snapshot of the keys so that removing entries does not disturb the loop.
			for (DelegateConnection dc : new HashSet<>(this.connectionHoldMap.keySet())) {
				if (dc.hasCallClosed()) {
					this.connectionHoldMap.remove(dc);
				}
			}
			if (this.connectionHoldMap.size() > max_hold_count) {
				throw new IllegalStateException("连接使用异常：当前线程已持有" + this.connectionHoldMap.size() + "个未关闭的连接。");
			}
		}
		this.connectionHoldMap.put(con, System.currentTimeMillis());
		Audit.auditDirect(audit_connection_holding_name, this.getHoldingUnclosedConnectionCount(), 0, 0);
	}

	void returnConnection(DelegateConnection con) {
		this.returnedConnection++;
		// Example: acquired at 1000 and returned at 1250 stores 250; connections missing from the
		// map are not timed.
		Long ts = this.connectionHoldMap.get(con);
		if (ts != null) {
			this.connectionHoldMap.put(con, System.currentTimeMillis() - ts);
		}
	}

	/** 根级事务计数 */
	public int getTXCount() {
		return rootTXCount;
	}

	/** 最大事务堆栈深度 */
	public int getMaxTXDeep() {
		return maxRootTXDeep;
	}

	/** 事务连接数量 */
	public int getRequestedConnection() {
		return requestedConnection;
	}

	public int getReturnedConnection() {
		return returnedConnection;
	}

	/** 记录中的连接占用总时间 */
	public long getConnectionHoldTimeMillis() {
		// Unclosed entries still hold an acquisition time, so elapsed time is computed. For
		// example, one closed at 250 plus one open since 1000, read at 1400, gives 250 + 400 =
		// 650.
		long ts = 0;
		for (DelegateConnection con : new HashSet<>(this.connectionHoldMap.keySet())) {
			Long t = connectionHoldMap.get(con);
			if (t != null) {
				if (!con.hasCallClosed()) {
					t = System.currentTimeMillis() - t;
				}
				ts += t;
			}
		}
		return ts;
	}

	/** 此时最大的连接耗时 */
	public long getMaxConnectionHoldTimeMillis() {
		// Same value handling as the total, but keeps the largest single value; an empty map gives
		// 0.
		long ts = 0;
		for (DelegateConnection con : new HashSet<>(this.connectionHoldMap.keySet())) {
			Long t = connectionHoldMap.get(con);
			if (t != null) {
				if (!con.hasCallClosed()) {
					t = System.currentTimeMillis() - t;
				}
				if (ts < t) {
					ts = t;
				}
			}
		}
		return ts;
	}

	/**
	 * Closed connections stay in the map until pruning, so they are skipped here.
	 */
	public int getHoldingUnclosedConnectionCount() {
		int count = 0;
		for (DelegateConnection con : new HashSet<>(this.connectionHoldMap.keySet())) {
			if (!con.hasCallClosed()) {
				count++;
			}
		}
		return count;
	}
}
