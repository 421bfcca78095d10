/*
 * Serves a log search page over the JDK HTTP server. handle0 reads the query parameters and loads
 * an HTML template, and render fills the template's placeholders with escaped form values and
 * drop-down lists. With no parameters at all, render shows an empty result; otherwise it runs the
 * query from LogQueryFactory. The query's result code selects a result table, an error box, or an
 * empty result with a download-link notice. The page is assembled in a StringWriter and sent
 * through writeHtml, while the public static helpers merge a log entry's split message, stacktrace
 * and user fields into unescaped strings.
 */
package kd.bos.monitor.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import kd.bos.instance.Instance;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.log.htmlcomponent.OptionsBuilder;
import kd.bos.monitor.util.TemplateUtil;
import kd.bos.util.StringUtils;

public final class LogQueryHandler extends AbstractHttpHandler {

	/**
	 * Row count used when the size parameter is absent or not an integer; it equals the first
	 * choice of the size drop-down.
	 */
	private static int default_size = 100;
	static String jumpKinaba = null;
	static {
		// Built once when the class loads: a right-floated link to the kibana.url system property
		// that opens in a new tab.
		String kibanaUrl = System.getProperty("kibana.url");
		jumpKinaba = "<div style=\"float:right\"><a href=\"" + kibanaUrl
				+ "\" target=\"_blank\" class=\"jump\">jump to kinaba</a></div>";
	}

	/**
	 * Returns the raw value, so a parameter that is present but empty stays "" rather than falling
	 * back to the default.
	 */
	private String getParam(Map<String, String> params, String name, String defaultValue) {
		String value = params.get(name);
		if (value == null) {
			return defaultValue;
		} else {
			return value;
		}
	}

	/**
	 * Any parse failure, e.g. "abc" or "2147483648" (beyond int range), yields the default instead
	 * of an error, so bad input still renders a page.
	 */
	private int getIntParam(Map<String, String> params, String name, int defaultValue) {
		String value = params.get(name);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	@Override
	public void handle0(HttpExchange httpExchange) throws IOException {
		StringWriter sw = new StringWriter();
		PrintWriter out = new PrintWriter(sw);
		Map<String, String> params = this.getParams(httpExchange, false);
		String appName = getParam(params, "appName", "");
		String className = getParam(params, "className", "");
		String methodName = getParam(params, "methodName", "");
		String instanceId = getParam(params, "instanceId", "");
		String traceId = getParam(params, "traceId", "");
		String tenantId = getParam(params, "tenantId", "");
		String accountId = getParam(params, "accountId", "");
		String userId = getParam(params, "userId", "");
		String userName = getParam(params, "userName", "");
		String keyword = getParam(params, "keyword", "");
		// Only "on", in any case, becomes "true", which is what a checked HTML checkbox submits;
		// every other value, the "false" default included, becomes "false".
		String slowLogger = getParam(params, "slowLogger", "false");
		if (slowLogger.equalsIgnoreCase("on")) {
			slowLogger = "true";
		} else {
			slowLogger = "false";
		}
		String level = getParam(params, "level", "");
		int size = getIntParam(params, "size", default_size);
		// Hours by which the end of the search window is moved back from now; 0 means the window
		// ends now.
		int timeEndHourOffSet = getIntParam(params, "timeEndHourOffSet", 0);
		int timeRangeMinutes = getIntParam(params, "timeRangeMinutes", 60);
		String template = null;
		String html = null;
		try {
			// If the template cannot be loaded, the body is a short message plus the stack trace,
			// and render is never reached.
			template = loadTemplate();
		} catch (Exception e) {
			html = "Can't load html template.";
			out.println(html);
			e.printStackTrace(out);
			out.flush();
			writeHtml(sw.toString(), httpExchange);
			return;
		}

		// params.isEmpty() marks a first visit, which shows the form without querying; a request
		// carrying any parameter, even an unknown one, runs a query.
		html = render(params.isEmpty(), template, appName, className, methodName, instanceId, traceId, userId, userName,
				tenantId, accountId, level, size, timeEndHourOffSet, timeRangeMinutes, keyword, slowLogger);

		out.print(html);
		out.flush();
		writeHtml(sw.toString(), httpExchange);
	}

	private String render(boolean first, String template, String appName, String className, String methodName,
			String instanceId, String traceId, String userId, String userName, String tenantId, String accountId,
			String level, int size, int timeEndHourOffSet, int timeRangeMinutes, String keyword, String slowLogger) {
		String html = null;
		String notice = null;
		String debug = "";
		// Free-text fields are escaped before substitution so that values echoed back into the
		// form cannot break out of attributes or add markup.
		template = template.replace("{appName}", escapeHtml(appName));
		template = template.replace("{className}", escapeHtml(className));
		template = template.replace("{methodName}", escapeHtml(methodName));

		template = template.replace("{instanceId}", escapeHtml(instanceId));
		template = template.replace("{traceId}", escapeHtml(traceId));
		template = template.replace("{keyword}", escapeHtml(keyword));

		template = template.replace("{userId}", escapeHtml(userId));
		template = template.replace("{userName}", escapeHtml(userName));
		template = template.replace("{tenantId}", escapeHtml(tenantId));
		template = template.replace("{accountId}", escapeHtml(accountId));

		// Boolean.valueOf gives true only for "true", ignoring case, which handle0 produces from a
		// checked box.
		template = template.replace("{slowLoggerChecked}",
				Boolean.valueOf(slowLogger) ? "checked='checked'" : "");

		// Numbers are passed to OptionsBuilder as strings and compared with the option values,
		// e.g. size 500 becomes "500" and marks that choice as current.
		template = template.replace("{level}", renderLevel(template, level));
		template = template.replace("{size}", renderSize(template, size + ""));
		template = template.replace("{timeEndHourOffSet}",
				renderTimeEndHourOffSet(template, timeEndHourOffSet + ""));
		template = template.replace("{timeRangeMinutes}",
				renderTimeRangeHours(template, timeRangeMinutes + ""));
		if (first) {
			html = renderEmpty(template, "");
		} else {
			LogQuery query = LogQueryFactory.getLogQuery();
			QueryResult result = query.query(appName, className, methodName, instanceId, traceId, userId, userName,
					tenantId, accountId, level, size, timeEndHourOffSet, timeRangeMinutes, keyword, slowLogger);
			// A code of 0 carries rows and -1 an error message; for any other code the message is
			// treated as a download URL for a result too large to show, placed in the notice above
			// an empty result.
			if (result.getCode() == 0) {
				html = renderResult(template, result.getData());
			} else if (result.getCode() == -1) {
				html = renderError(template, result.getMessage());
			} else {
				html = renderEmpty(template, "");
				notice = "<span>由于查询数据量太大，请下载日志查看：<span><a href='" + result.getMessage()
						+ "' target='_blank'>链接</a>";
			}
			// When the result carries a request url, a debug block is added with this node's IP,
			// host name, cluster and instance id, plus the escaped url and post data that were
			// sent.
			if (result.url != null) {
				debug = "<br/><div>---------debug info--------</div>" + "<div>Ip is: "
						+ MonitorConfig.getNodeInfo().getHostIp() + "<br/>" + "hostname is: "
						+ MonitorConfig.getNodeInfo().getHostName() + "<br/>" + "clusterName is: "
						+ Instance.getClusterName() + "<br/>" + "instanceId is: " + Instance.getInstanceId() + "</div>"
						+ "<div>url is:</div>" + "<div>" + htmlText(result.url) + "</div>" + "<div>post data is:</div>"
						+ "<div>" + htmlText(result.postData) + "</div>";
			}
		}
		// The default notice, which says that without a keyword at most one hour of logs is shown,
		// appears only after a real query with no download notice and with neither keyword nor
		// traceId.
		if ((first == false && notice == null && StringUtils.isEmpty(keyword) && StringUtils.isEmpty(traceId))) {
			if (timeRangeMinutes > 60) {
				timeRangeMinutes = 60;
			}
			notice = "提示: 没有输入关键字搜索，最多只显示1个小时的日志";
		}
		// {notice} and {debug} are filled last, on the page returned by renderResult, renderError
		// or renderEmpty, so each of those must leave these placeholders in place.
		html = html.replace("{notice}", notice == null ? "" : notice);
		html = html.replace("{debug}", debug == null ? "" : debug);
		return html;
	}

	// Escapes plain-text values before they are written into the page
	private String escapeHtml(String value) {
		// "&" must be replaced first. Otherwise the ampersands of the entities added later get
		// escaped again, e.g. "<" would end up as "&amp;lt;" instead of "&lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private String htmlText(Object value) {
		return value == null ? "" : escapeHtml(String.valueOf(value));
	}

	/**
	 * The message is escaped, and {rowCount} is blanked because there are no rows to count.
	 */
	private String renderError(String template, String message) {
		String result = "<div class='error'>" + htmlText(message) + "</div>";
		template = template.replace("{result}", result);
		template = template.replace("{rowCount}", "");
		return template;
	}

	/**
	 * The message is inserted without escaping; the callers in this class pass "".
	 */
	private String renderEmpty(String template, String message) {
		String result = "<div class='empty'>" + message + "</div>";
		template = template.replace("{result}", result);
		template = template.replace("{rowCount}", "");
		return template;
	}

	private String loadTemplate() throws IOException {
		return TemplateUtil.loadTemplate("/bos-monitor/log/logquery.template");
	}

	/**
	 * A null or empty list writes no table and the count text "没有数据, 共0条" (no data, 0 rows);
	 * otherwise e.g. 3 logs give "共3条".
	 */
	private String renderResult(String template, List<LogObject> logs) {
		StringBuilder sb = new StringBuilder();
		if (logs != null && logs.size() > 0) {
			sb.append("<table class=\"table\">");
			renderLogTable(sb, logs);
			sb.append("</table>");
			template = template.replace("{rowCount}", "共" + String.valueOf(logs.size()) + "条");
		} else {
			template = template.replace("{rowCount}", "没有数据, 共0条");
		}

		String result = sb.toString();
		template = template.replace("{result}", result);
		return template;
	}

	private String renderLevel(String template, String level) {
		// The array holds flat value/label pairs; the "" value, labelled "所有" (all), means no
		// level filter.
		OptionsBuilder optionsBuilder = new OptionsBuilder("Level", "level", level,
				new String[] { "", "所有", "INFO", "INFO", "DEBUG", "DEBUG", "WARN", "WARN", "ERROR", "ERROR", });

		return optionsBuilder.render();
	}

	private String renderSize(String template, String size) {
		OptionsBuilder optionsBuilder = new OptionsBuilder("条数", "size", size,
				new String[] { "100", "100", "500", "500", "1000", "1000", "2000", "2000", "5000", "5000", });
		return optionsBuilder.render();
	}

	private String renderTimeRangeHours(String template, String timeRangeMinutes) {
		// Values are minutes, with labels running from 15 minutes to 48 hours.
		OptionsBuilder optionsBuilder = new OptionsBuilder("时间范围", "timeRangeMinutes", timeRangeMinutes,
				new String[] { "15", "15分钟", "30", "30分钟", "60", "1小时", "120", "2小时", "240", "4小时", "480", "8小时",
						"1440", "24小时", "2880", "48小时" });

		return optionsBuilder.render();
	}

	private String renderTimeEndHourOffSet(String template, String timeEndHourOffSet) {
		// Hour offsets step by one from 0 to 24, then by a day up to 240 hours (10 days back).
		OptionsBuilder optionsBuilder = new OptionsBuilder("当前时间", "timeEndHourOffSet", timeEndHourOffSet,
				new String[] { "0", "当前时间", "1", "往前1小时", "2", "往前2小时", "3", "往前3小时", "4", "往前4小时", "5",
						"往前5小时", "6", "往前6小时", "7", "往前7小时", "8", "往前8小时", "9", "往前9小时", "10",
						"往前10小时", "11", "往前11小时", "12", "往前12小时", "13", "往前13小时", "14", "往前14小时",
						"15", "往前15小时", "16", "往前16小时", "17", "往前17小时", "18", "往前18小时", "19",
						"往前19小时", "20", "往前20小时", "21", "往前21小时", "22", "往前22小时", "23", "往前23小时",
						"24", "往前24小时", "48", "往前2天", "72", "往前3天", "96", "往前4天", "120", "往前5天", "144",
						"往前6天", "168", "往前7天", "192", "往前8天", "216", "往前9天", "240", "往前10天" });

		return optionsBuilder.render();
	}

	/**
	 * Not escaped, unlike renderClassMethodLine; for example it yields "a.B<br/>run(42):INFO".
	 */
	public static String getClassMethodLine(LogObject logObject) {
		return logObject.getClassName() + "<br/>" + logObject.getMethodName() + "(" + logObject.getLine() + ")"
				+ ":" + logObject.getLevel();
	}

	private String nullAsEmpty(String value) {
		return value == null ? "" : value;
	}

	private static String[] columns = new String[] { "时间", "节点Id", "traceId", "用户", "租户&帐套", "代码位置", "消息", };;

	/**
	 * Writes the header row, then one row per log entry, escaping each cell's value; tenant and
	 * account share a cell, separated by <br/>.
	 */
	private void renderLogTable(StringBuilder sb, List<LogObject> logs) {
		sb.append("<thead>");

		sb.append("<tr>");
		sb.append("<th class='time'>time</th>");
		sb.append("<th class='instanceId'>instanceId</th>");
		sb.append("<th class='traceId'>traceId</th>");
		sb.append("<th class='user'>user</th>");
		sb.append("<th class='tenantAccount'>租户&帐套</th>");
		sb.append("<th class='code'>代码位置</th>");
		sb.append("<th class='message'>message</th>");
		sb.append("</tr>");
		sb.append("</thead>");

		sb.append("<tbody>");
		for (LogObject log : logs) {
			sb.append("<tr>");
			// String.valueOf turns a null into the text "null", whereas htmlText turns it into "".
			sb.append("<td class='time'>").append(escapeHtml(String.valueOf(log.getTime()))).append("</td>");
			sb.append("<td class='instanceId'>").append(htmlText(log.getInstanceId())).append("</td>");
			sb.append("<td class='traceId'>").append(htmlText(log.getTraceId())).append("</td>");
			sb.append("<td class='user'>").append(renderUserInfo(log)).append("</td>");
			sb.append("<td class='tenantAccount'>").append(escapeHtml(String.valueOf(log.getTenantId())) + "<br/>"
					+ escapeHtml(String.valueOf(log.getAccountId()))).append("</td>");
			sb.append("<td class='code'>").append(renderClassMethodLine(log)).append("</td>");
			// Escaping happens first, so the <br/> tags added afterwards by replaceTN and by the
			// message/stacktrace join stay as markup; only "\r\n" pairs are converted, and a lone
			// "\n" is left as is.
			sb.append("<td class='message'>").append(replaceTN(renderMessageAndStacktrace(log))).append("</td>");
			sb.append("</tr>");
		}

		sb.append("</tbody>");
	}

	/**
	 * Shows the user name, with the id on a second line when there is one; with no name it shows
	 * just the id, or "" when the id is null.
	 */
	private String renderUserInfo(LogObject log) {
		String userName = log.getUserName();
		String userId = log.getUserId();
		if (StringUtils.isNotEmpty(userName)) {
			return escapeHtml(userName) + (StringUtils.isEmpty(userId) ? "" : "<br/>" + escapeHtml(userId));
		}
		return htmlText(userId);
	}

	private String renderClassMethodLine(LogObject log) {
		return escapeHtml(String.valueOf(log.getClassName())) + "<br/>"
				+ escapeHtml(String.valueOf(log.getMethodName())) + "(" + escapeHtml(String.valueOf(log.getLine()))
				+ ")" + ":" + escapeHtml(String.valueOf(log.getLevel()));
	}

	/**
	 * Same choice as getMessageAndStacktrace, but escaped: an empty message gives the stacktrace;
	 * a message containing "Caused by" stands alone; a stacktrace that already contains the
	 * message stands alone, so the text is not repeated; otherwise both are shown.
	 */
	private String renderMessageAndStacktrace(LogObject log) {
		String message = getMessage(log);
		String stacktrace = getStacktrace(log);
		if (StringUtils.isEmpty(message)) {
			return htmlText(stacktrace);
		}
		if (message.contains("Caused by")) {
			return escapeHtml(message);
		}
		if (StringUtils.isNotEmpty(stacktrace)) {
			if (stacktrace.contains(message)) {
				return escapeHtml(stacktrace);
			}
			return escapeHtml(message) + "<br/>" + escapeHtml(stacktrace);
		}
		return escapeHtml(message);
	}
	
	private Object replaceTN(String value) {
		// replaceAll treats its first argument as a regex, and "\r\n" holds no special characters,
		// so it matches literally.
		return value != null ? value.replaceAll("\r\n", "<br/>") : "";
	}

	/**
	 * Unescaped version of renderMessageAndStacktrace, for callers that build their own output.
	 */
	public static String getMessageAndStacktrace(LogObject logObject) {
		String message = getMessage(logObject);
		String stacktrace = getStacktrace(logObject);
		
		if (StringUtils.isEmpty(message)) {
			return stacktrace;
		}
		if (message.contains("Caused by")) {
			return message;
		}
		
		if (StringUtils.isNotEmpty(stacktrace)) {
			if (stacktrace.contains(message)) {
				return stacktrace;
			} 
			return message + "<br/>" + stacktrace;
		} else {
			return message;			
		}
	}
	
	
	/**
	 * Joins the two message parts; with m1 "abc" and m2 "def" it returns "abcdef", and it returns
	 * null only when both parts are null.
	 */
	public static String getMessage(LogObject logObject) {
		String m1 = logObject.getMessage();
		String m2 = logObject.getMessage2();
		if (m1 == null) {
			return m2;
		} else {
			if (m2 != null) {
				return m1 + m2;
			} else {
				return m1;
			}
		}
	}

	/**
	 * Joins the two stacktrace parts the same way getMessage does, returning null only when both
	 * are null.
	 */
	public static String getStacktrace(LogObject logObject) {
		String m1 = logObject.getStacktrace();
		String m2 = logObject.getStacktrace2();
		if (m1 == null) {
			return m2;
		} else {
			if (m2 != null) {
				return m1 + m2;
			} else {
				return m1;
			}
		}
	}
	
	/**
	 * Unescaped; when the user name is empty it returns the user id as is, which may be null.
	 */
	public static String getUserInfo(LogObject logObject) {
		if (StringUtils.isNotEmpty(logObject.getUserName())) {
			// 用户名优先
			return logObject.getUserName() + (StringUtils.isEmpty(logObject.getUserId()) ? "" : "<br/>" + logObject.getUserId());
		} else {
			return logObject.getUserId();
		}
		
	}

}
