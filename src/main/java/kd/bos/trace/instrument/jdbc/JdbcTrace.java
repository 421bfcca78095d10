/*
 * Brackets each SQL execution with tracing, an in-memory span and a timer. executeBefore opens a
 * Tracer span when tracing and the jdbc type are enabled, always opens a MemSpanTrace, and stores
 * a started timer context in ThreadTruck. executeAfter closes these, tags errors and slow SQL, and
 * marks one slow-execution meter.
 */
package kd.bos.trace.instrument.jdbc;

import kd.bos.audit.Audit;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.slowlog.SlowLogger;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.tracer.SlowConfig;

public class JdbcTrace {
	private static Timer timer = MetricSystem.timer("kd.metrics.sql.execute");
	private static String contextKey = "jdbc.timer.context";
	private static Meter second1 = MetricSystem.meter("kd.metrics.sql.execute.slow1second");
	private static Meter second5 = MetricSystem.meter("kd.metrics.sql.execute.slow5second");
	private static Meter second10 = MetricSystem.meter("kd.metrics.sql.execute.slow10second");
	private static Meter second30 = MetricSystem.meter("kd.metrics.sql.execute.slow30second");
	private static Meter second60 = MetricSystem.meter("kd.metrics.sql.execute.slow60second");

	public static void executeBefore(String sql, String method) {
		if (Tracer.isTracing() && TraceConfig.isTypeEnable("jdbc")) {
			Tracer.create("jdbc", method);
			Tracer.addTag("sql", sql, false);
		}

		MemSpanTrace span = MemSpanTrace.create("jdbc", method);
		span.addTag("sql", sql);

		Timer.Context context = timer.time();
		ThreadTruck.put(contextKey, context);
	}

	public static void executeAfter(String sql, Throwable error) {
		MemSpanTrace span = MemSpanTrace.getCurrent();
		if (span != null) {
			span.close();
		}

		if (Tracer.isTracing() && TraceConfig.isTypeEnable("jdbc")) {
			if (error != null) {
				Tracer.addTag("exception", error.getMessage(), true);
			}
			if (sql != null) {
				int cost = Tracer.getCurrentSpan().getCost();
				// A statement counts as slow when its span cost exceeds the configured jdbc slow
				// time; only then is the sql tag forced and the statement written to the slow log.
				boolean force = cost > SlowConfig.getSlowTime("jdbc");
				Tracer.addTag("sql", sql, force);

				if (force) {
					SlowLogger.log("SlowLogger: jdbc sql cost " + cost + "ms: the sql is:\r\n" + sql);
				}

				if (Audit.isEnable()) {
					if (Audit.isEnable("jdbc")) {
						Audit.auditDirect("jdbc", 1, cost, cost, sql);
					}
				}

			}
			Tracer.close();
		}

		// The context is read from ThreadTruck, so it is found only on the thread that ran
		// executeBefore; null means no timing was started there.
		Timer.Context context = (Timer.Context) ThreadTruck.get(contextKey);
		if (context != null) {
			long elapse = context.stop();
			// Thresholds are checked from largest down, so at most one meter is marked: an elapse
			// of 7000000 marks only second5.
			if (elapse > 60000000) {
				second60.mark();
			} else if (elapse > 30000000) {
				second30.mark();
			} else if (elapse > 10000000) {
				second10.mark();
			} else if (elapse > 5000000) {
				second5.mark();
			} else if (elapse > 1000000) {
				second1.mark();
			}
		}
	}
}
