/*
 * Serves an HTML page of every JVM thread: a title with filter links, any deadlock report, a table
 * of thread-state counts per monitored name, and then the filtered stack traces. handle0 takes a
 * single snapshot through getSortedThreadsInfo and passes the same list to both the state table
 * and the trace section, so the two always agree. Threads whose names carry "/time:" and
 * "/traceId:" markers get a start time, an elapsed time and a trace link. The whole page is built
 * in a StringWriter before any of it is sent.
 */
package kd.bos.monitor.thread;

import com.google.common.collect.ImmutableSet;
import com.google.common.html.HtmlEscapers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.httpserver.MonitorHttpServer;
import kd.bos.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.util.StringUtils;
import kd.bos.util.WebPortUtil;

public class ThreadDumpHandler extends AbstractHttpHandler {
	private static final String timeStr = "/time:";
	private static final String traceIdStr = "/traceId:";
	/**
	 * Threads whose name contains this constant are hidden from the trace list.
	 */
	private static Set<String> excludeThreadNames = ImmutableSet.of(MonitorHttpServer.THREAD_NAME);

	private static String DEFAULT_MONITOR_THREAD = "DubboServerHandler,MQ-rabbit-pool,http-request";

	/**
	 * Filled from the monitor_threads system property, which is comma-separated, or from the
	 * default list; each entry is matched as a substring of thread names.
	 */
	private static List<String> monitorThreadList = new ArrayList<>();
	static {
		String monitorThread = System.getProperty("monitor_threads", DEFAULT_MONITOR_THREAD);
		String[] threads = monitorThread.split(",");
		monitorThreadList.addAll(Arrays.asList(threads));
	}

	private static ThreadMXBean mbean = ManagementFactory.getThreadMXBean();

	/**
	 * Query parameters: threadname, live, livesize, isDbThread and proxyurl; proxyurl is passed on
	 * to every link the page generates.
	 */
	public void handle0(HttpExchange exchange) throws IOException {
		boolean isWebNode = WebPortUtil.isWebNode();
		String uri = UrlUtils.getContext(exchange);

		Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getQuery());
		String proxyurl = params.get("proxyurl");
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		outPrintTitle(out, params, proxyurl, uri, isWebNode);
		ArrayList<ThreadInfo> threads = getSortedThreadsInfo();
		outPrintDeadLock(out);
		outPrintState(threads, out);
		outPrintSearchBox(out, params, proxyurl, uri);
		outPrintStackTrace(threads, out, params, uri);
		out.close();
		String str = sw.toString();
		// The length is taken from the UTF-8 bytes, not the String, so Content-Length stays
		// correct with the Chinese labels.
		byte[] bytes = str.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private void outPrintSearchBox(PrintWriter out, Map<String, String> params, String proxyurl, String uri) {
		String threadname = params.get("threadname");
		if (threadname == null) {
			threadname = "";
		}
	}

	/**
	 * A thread whose name contains several monitored names is counted in each of those rows; it
	 * falls into "others" only when it matches none of them.
	 */
	private void outPrintState(ArrayList<ThreadInfo> threads, PrintWriter out) {
		int WAITING = 0, RUNNABLE = 0, BLOCKED = 0, TIMED_WAITING = 0;
		Map<String, Integer[]> stats = new HashMap<>(4);
		stats.put("others", new Integer[] { Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0),
				Integer.valueOf(0) });
		// NEW and TERMINATED threads are not counted in any column.
		for (ThreadInfo t : threads) {
			boolean find = false;
			for (String monitorThread : monitorThreadList) {
				if (t.thread.getName().indexOf(monitorThread) >= 0) {
					if (stats.containsKey(monitorThread)) {
						Integer[] data = stats.get(monitorThread);
						fillThreadStatData(data, t);
					} else {
						Integer[] data = { Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0),
								Integer.valueOf(0) };
						fillThreadStatData(data, t);
						stats.put(monitorThread, data);
					}
					find = true;
				}
			}
			if (!find) {
				Integer[] data = stats.get("others");
				fillThreadStatData(data, t);
			}
			if (t.thread.getState() == Thread.State.WAITING) {
				WAITING++;
			} else if (t.thread.getState() == Thread.State.RUNNABLE) {
				RUNNABLE++;
			} else if (t.thread.getState() == Thread.State.BLOCKED) {
				BLOCKED++;
			} else if (t.thread.getState() == Thread.State.TIMED_WAITING) {
				TIMED_WAITING++;
			}
		}
		out.println("<table>");
		out.println("<tr>");
		out.println("<td></td>"
				+ "<td>WAITING</td><td>RUNNABLE</td><td>BLOCKED</td><td>TIMED_WAITING</td>");
		// Rows come out in HashMap order, so the position of "others" and the other rows is not
		// fixed.
		for (Iterator<String> iterator = stats.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			Integer[] data = stats.get(key);
			out.println("<tr>");
			out
					.println("<td>" + key + "</td><td>" + data[0] + "</td><td>" + data[1] + "</td><td>" + data[2]
							+ "</td><td>" + data[3] + "</td>");
			out.println("</tr>");
		}
		out.println("</tr>");
		out.println("</table>");

		out.println("<br/>");
	}

	/**
	 * The indices 0 to 3 follow the header order WAITING, RUNNABLE, BLOCKED, TIMED_WAITING; any
	 * other state leaves data unchanged.
	 */
	private void fillThreadStatData(Integer[] data, ThreadInfo t) {
		if (t.thread.getState() == Thread.State.WAITING) {
			data[0] = Integer.valueOf(data[0].intValue() + 1);
		} else if (t.thread.getState() == Thread.State.RUNNABLE) {
			data[1] = Integer.valueOf(data[1].intValue() + 1);
		} else if (t.thread.getState() == Thread.State.BLOCKED) {
			data[2] = Integer.valueOf(data[2].intValue() + 1);
		} else if (t.thread.getState() == Thread.State.TIMED_WAITING) {
			data[3] = Integer.valueOf(data[3].intValue() + 1);
		}
	}

	/**
	 * Prints each thread that passes isOutPrintThread with a numbered link that filters on its
	 * full name, then its timing and trace details, and then its frames.
	 */
	private void outPrintStackTrace(ArrayList<ThreadInfo> threads, PrintWriter out, Map<String, String> params,
			String uri) {
		String tlive = params.get("live");
		String tlivesize = params.get("livesize");
		String threadname = params.get("threadname");
		String dbThread = params.get("isDbThread");
		boolean isDbThread = (dbThread == null) ? false : dbThread.equals("true");
		// livesize defaults to 18, and a value that does not parse also leaves it at 18.
		int livesize = 18;
		try {
			livesize = (tlivesize == null) ? 18 : Integer.valueOf(tlivesize).intValue();
		} catch (Exception exception) {
		}
		// live is on only for "true" or "on"; any other value, including "false", turns it off.
		boolean live = (tlive == null) ? false : (!tlive.equals("true") ? tlive.equals("on") : true);
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		int lineno = 1;
		for (ThreadInfo t : threads) {
			String _threadName = t.threadname;
			StackTraceElement[] stes = t.stes;
			boolean isOutThread = isOutPrintThread(t, threadname, isDbThread, livesize, live);

			if (!isOutThread) {
				continue;
			}
			int pos = _threadName.indexOf("/time:");
			String showThreadName = null;
			String traceId = null;
			StringBuilder sb = new StringBuilder();
			// pos must be greater than 0, so a name that starts with "/time:" is shown unparsed.
			if (pos > 0) {
				showThreadName = _threadName.substring(0, pos);
				try {
					// the start time is a 13-digit millisecond timestamp following "/time:"
					long time = Long
							.parseLong(_threadName.substring(pos + "/time:".length(), pos + 13 + "/time:".length()));
					cal.setTimeInMillis(time);
					sb.append("[当前线程] 启动时间 : ").append(formatter.format(cal.getTime()));
					sb.append(", 已运行 : ").append(now - time + "毫秒");
				} catch (NumberFormatException | IndexOutOfBoundsException e) {
					// If the 13 characters are missing or are not digits, the full name is shown
					// with no start-time line.
					showThreadName = _threadName;
				}
				int traceIdPos = _threadName.indexOf("/traceId:");
				if (traceIdPos > 0) {
					// Takes the text after "/traceId:" up to the next '/'; for example,
					// "worker/time:<13 digits>/traceId:ab/x" shows as "worker" with traceId "ab".
					traceId = _threadName.substring(traceIdPos + "/traceId:".length()).split("/")[0];
				}
			} else {
				showThreadName = _threadName;
			}

			out.println("<a href=" + encodeProxy(uri + "?threadname=" + _threadName, params.get("proxyurl"))
					+ ">" + lineno++ + "_[" + escapeHtml(showThreadName) + "]</a><br>");
			if (traceId != null) {
				// The base url comes from the monitor.zipkin.url system property.
				String url = System.getProperty("monitor.zipkin.url") + "/traces/" + traceId;
				sb.append(", traceId=").append(escapeHtml(traceId)).append(",&nbsp;")
						.append("<a href='" + escapeHtml(url) + "'>查看调用链</a>");
			}
			// sb is empty when no start time or traceId was parsed, so plain threads print only
			// their link and frames.
			if (sb.length() > 0) {
				out.println("&nbsp;&nbsp;" + sb.toString() + "<br>");
			}
			if (t.memspanStr.length() > 0) {
				out.print(t.memspanStr);
			}

			// Trace statistics are printed only for threads whose names carry the "/time:" marker.
			if (pos > 0 && t.threadTraceStatistic != null && t.threadTraceStatistic.length() > 0) {
				out.println("&nbsp;&nbsp;[线程统计]<br>");
				out.println(t.threadTraceStatistic);
				out.println("<br>");
			}

			if (sb.length() > 0) {
				out.print("&nbsp;&nbsp;[线程堆栈]<br>");
			}

			for (StackTraceElement ste : stes) {
				out.println("&nbsp;&nbsp;&nbsp;&nbsp;at  &nbsp;" + ste + "<br>");
			}
			out.println("<br>&nbsp;&nbsp;<br>");
		}
	}

	/**
	 * Filters in order: excluded names, the dumping thread itself, the case-insensitive name
	 * filter, abandoned-connection threads, stacks with a ProxyHandler frame, and, in live mode,
	 * stacks shallower than livesize. isDbThread is received but not checked.
	 */
	private boolean isOutPrintThread(ThreadInfo t, String threadname, boolean isDbThread, int livesize, boolean live) {
		String _threadName = t.threadname;
		for (String exclude : excludeThreadNames) {
			if (_threadName.contains(exclude)) {
				return false;
			}
		}
		StackTraceElement[] stes = t.stes;
		// The thread that called getAllStackTraces has Thread.dumpThreads as its top frame, so
		// this drops the request thread's own stack.
		if (stes != null && stes.length > 0 && stes[0] != null
				&& (stes[0]).toString().contains("Thread.dumpThreads")) {
			return false;
		}
		if (StringUtils.isNotEmpty(threadname) && !_threadName.toLowerCase().contains(threadname.toLowerCase())) {
			return false;
		}
		if (_threadName.toLowerCase().contains("abandoned connection")) {
			return false;
		}
		for (StackTraceElement ste : stes) {
			if (ste.toString().contains("ProxyHandler")) {
				return false;
			}
		}
		// With the default of 18, a thread with 17 frames is hidden in live mode and one with 18
		// is shown.
		if (live && stes.length < livesize) {
			return false;
		}
		return true;
	}

	/**
	 * Snapshots all stacks once, then attaches any trace statistics and open instrumented spans to
	 * each thread before sorting.
	 */
	private ArrayList<ThreadInfo> getSortedThreadsInfo() {
		Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
		ArrayList<ThreadInfo> threads = new ArrayList<>();
		final Calendar cal = Calendar.getInstance();
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (Thread t : m.keySet()) {
			ThreadInfo threadInfo = new ThreadInfo(t.getName(), m.get(t), t);
			String threadTraceStatistic = TraceStatistics.getThreadTraceStatistic(t);
			if (threadTraceStatistic.length() > 0) {
				threadInfo.threadTraceStatistic = threadTraceStatistic;
			}
			threads.add(threadInfo);
			// Threads with no instrumented spans still keep their statistics and stay in the list.
			Map<MemSpan, Long> map = TracerImpl.getInstrumentMap(t);
			if (map == null) {
				continue;
			}
			map.forEach((k, v) -> {
				cal.setTimeInMillis(v.longValue());
				// Each open span becomes one line with its start time, its milliseconds elapsed so
				// far and its type.name, escaped for HTML.
				threadInfo.memspanStr.append("&nbsp;&nbsp;[当前方法]  开始时间 : " + formatter.format(cal.getTime()) + ", 已执行 : "
						+ (System.currentTimeMillis() - v.longValue()) + "毫秒, 执行方法 : " + escapeHtml(k.getType()) + "."
						+ escapeHtml(k.getName())
						+ "<br>");

				Map<String, String> tags = k.tags();
				if (tags != null) {
					tags.forEach((tk, tv) -> {
						// Every tag except "service" is listed beneath its span.
						if (!"service".equals(tk)) {
							threadInfo.memspanStr.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;[ " + escapeHtml(tk) + " ]: "
									+ escapeHtml(tv) + "<br>");
						}
					});
				}
			});
		}

		// Named threads sort before unnamed ones, oldest start first; for example "a/time:1000"
		// comes before "b/time:2000", and names with no "/time:" keep their relative order at the
		// end.
		Collections.sort(threads, new Comparator<ThreadInfo>() {
			public int compare(ThreadInfo o1, ThreadInfo o2) {
				String name1 = o1.threadname;
				String name2 = o2.threadname;
				int pos1 = name1.indexOf("/time:");
				int pos2 = name2.indexOf("/time:");
				if (pos1 < 0 && pos2 < 0)
					return 0;
				if (pos1 < 0)
					return 1;
				if (pos2 < 0)
					return -1;
				long l1 = -1L, l2 = -1L;
				try {
					// Parses everything after "/time:"; a name that also has "/traceId:" fails to
					// parse and is treated like -1, sorting after the parsable ones.
					l1 = Long.parseLong(name1.substring(pos1 + "/time:".length()));
				} catch (Exception exception) {
				}
				try {
					l2 = Long.parseLong(name2.substring(pos2 + "/time:".length()));
				} catch (Exception exception) {
				}
				if (l1 == -1L && l2 == -1L)
					return 0;
				if (l1 == -1L)
					return 1;
				if (l2 == -1L)
					return -1;
				return Long.compare(l1, l2);
			}
		});
		return threads;
	}

	private String encodeProxy(String uri, String proxyurl) {
		// Single quotes delimit the href value, and escaping keeps a quote in the url from ending
		// it.
		return "'" + escapeHtml(UrlUtils.encodeProxy(uri, proxyurl)) + "'";
	}

	private static String escapeHtml(Object value) {
		// String.valueOf means a null value is rendered as the text "null".
		return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
	}

	/**
	 * The filter links depend on the node type; a combined web-and-service instance gets both
	 * pairs.
	 */
	private void outPrintTitle(PrintWriter out, Map<String, String> params, String proxyurl, String uri,
			boolean isWebNode) {
		String ip = MonitorConfig.getNodeInfo().getIp();
		String title = "线程堆栈:" + ip + "/" + Instance.getInstanceId();

		out.println("<title>" + title + "</title>");
		out.println("<center><h1>" + title + "</h1></center>");
		out.println("<tr>");
		out.println(
				"<td valign=top><a href=" + encodeProxy(uri + "?live=false", proxyurl) + ">All thread</a></td>&nbsp;");
		out.println(
				"<td valign=top><a href=" + encodeProxy(uri + "?live=true", proxyurl) + ">living thread</a></td>&nbsp;");
		if (isWebNode || Instance.isWebMserviceInOne()) {
			out.println("<td valign=top><a href="
					+ encodeProxy(uri + "?threadname=http-request-pool&live=false", proxyurl)
					+ ">web request thread</a></td>&nbsp;");
			out.println("<td valign=top><a href="
					+ encodeProxy(uri + "?threadname=http-request-pool&live=true", proxyurl)
					+ ">living web request thread</a></td>&nbsp;");
		}
		if (!isWebNode || Instance.isWebMserviceInOne()) {
			out.println("<td valign=top><a href="
					+ encodeProxy(uri + "?threadname=DubboServerHandler&live=false", proxyurl)
					+ ">service thread</a></td>&nbsp;");
			out.println("<td valign=top><a href="
					+ encodeProxy(uri + "?threadname=DubboServerHandler&live=true", proxyurl)
					+ ">living service thread</a></td>&nbsp;");
		}
		out.println("</tr><br><br>");
	}

	/**
	 * findDeadlockedThreads returns null when no thread is deadlocked, so nothing is printed in
	 * that case.
	 */
	private void outPrintDeadLock(PrintWriter out) {
		long[] deadlockedThreads = mbean.findDeadlockedThreads();
		if (deadlockedThreads == null || deadlockedThreads.length == 0) {
			return;
		}
		out.println("<font color=\"red\">Thread DeadLock checked!!!</font><br><br>");
		for (long pid : deadlockedThreads) {
			// The maximum depth asks for full stack traces; newlines and tabs are then converted
			// to HTML.
			java.lang.management.ThreadInfo threadInfo = mbean.getThreadInfo(pid, 2147483647);
			String s = threadInfo.toString();
			s = s.replaceAll("\n", "<br>").replaceAll("\t", "&nbsp;&nbsp;&nbsp;").replaceAll("owned by",
					"owned by Thread ");
			out.println("Thread " + s);
			out.println("<br>");
		}
	}

	/**
	 * The snapshot for one thread: the name and stack are fixed at capture, while memspanStr and
	 * threadTraceStatistic are filled afterwards by getSortedThreadsInfo.
	 */
	class ThreadInfo {
		final String threadname;
		final StackTraceElement[] stes;
		final Thread thread;
		StringBuilder memspanStr = new StringBuilder();
		String threadTraceStatistic = "";

		ThreadInfo(String threadname, StackTraceElement[] stes, Thread thread) {
			this.threadname = threadname;
			this.stes = stes;
			this.thread = thread;
		}
	}
}
