/*
 * Per-thread ORM cost counters in three categories: trace, sql and meta. Each begin method counts
 * a call and stamps a start time, and the matching end method adds the elapsed milliseconds;
 * getCost formats the counts and totals for dumpStat.
 */
package kd.bos.orm.impl;

import java.io.Closeable;

import kd.bos.util.ThreadLocals;

/**
 * orm耗时统计
 *
 */
public class ORMCostStat implements Closeable {
	
	public static final String orm_cost_stat = "orm.cost.stat";
	
	/**
	 * One instance per thread, so the counters accumulate across everything that thread does and
	 * need no locking.
	 */
	private static final ThreadLocal<ORMCostStat> tlCache = ThreadLocals.create(() -> {
		return new ORMCostStat();
	});
	
	private long trace_sql_meta;
	private long sql_meta;
	private long meta;
	
	private long per_trace_sql_meta;
	private long per_sql_meta;
	private long per_meta;
	
	private long count_trace_sql_meta;
	private long count_sql_meta;
	private long count_meta;
	
	public static ORMCostStat get() {

		return tlCache.get();
	}
	
	/**
	 * Each category has only one start stamp, so begin and end must pair up without nesting the
	 * same category; a second begin overwrites the first stamp.
	 */
	public ORMCostStat beginTrace() {

		count_trace_sql_meta++;
		per_trace_sql_meta = System.currentTimeMillis();
		return this;
	}

	public void endTrace() {

		trace_sql_meta += (System.currentTimeMillis() - per_trace_sql_meta);
	}
	
	public ORMCostStat beginSql() {

		count_sql_meta++;
		per_sql_meta = System.currentTimeMillis();
		return this;
	}

	public void endSql() {

		sql_meta += (System.currentTimeMillis() - per_sql_meta);
	}
	
	public ORMCostStat beginMeta() {
 
		count_meta++;
		per_meta = System.currentTimeMillis();
		return this;
	}

	public void endMeta() {

		meta += (System.currentTimeMillis() - per_meta);
	}
	
	public long getAll(){

		return trace_sql_meta;
	}
	
	public long getTrace(){

		// Trace time minus sql time; for example, 120 ms of trace and 80 ms of sql give 40 ms.
		return trace_sql_meta - sql_meta;
	}
	
	public long getSqlAndMeta(){

		return sql_meta;
	}
	
	public long getMeta(){

		return meta;
	}
	
	public void dumpStat() {

		System.out.println(getCost());
	}
	
	private String getCost() {

		StringBuilder sb = new StringBuilder(256);
		// The total count sums all three counters, but the total time is the trace time alone.
		sb.append("[ORM_COST_STAT]\ntotal." + (count_trace_sql_meta + count_sql_meta + count_meta) + " \t" + getAll() + "ms");
		sb.append("\ntracer." + count_trace_sql_meta + "\t" + getTrace() + "ms");
		sb.append("\noql+meta." + count_sql_meta + "\t" + getSqlAndMeta() + "ms");
		sb.append("\nall_meta." + count_meta + "\t" + getMeta() + "ms");
		return sb.toString();
	}

	@Override
	public void close() {
		
	}
}
