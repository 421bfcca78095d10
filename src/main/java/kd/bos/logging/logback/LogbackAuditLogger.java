/*
 * Connects the audit logger to this logging layer. init installs an instance, plain messages are
 * written at ERROR on the "AuditLogger" logger, and cost items are also reported as tagged
 * "pf_audit" objects.
 */
package kd.bos.logging.logback;

import kd.bos.audit.AuditLogContext;
import kd.bos.audit.AuditLogger;
import kd.bos.audit.CostItem;
import kd.bos.audit.exception.report.AuditReports;
import kd.bos.env.EnvContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.report.ReportObject;

public class LogbackAuditLogger extends AuditLogger {

	private static Log log = LogFactory.getLog("AuditLogger");
	
	public static void init() {
		AuditLogger.setInstance(new LogbackAuditLogger());
	}
	
	@Override
	protected void log0(String message) {
		log.error(message);
	}
	
	@Override
	protected boolean report0(CostItem ci, String message, AuditLogContext ctx) {
		// Without a cost item, only the message is logged and false is returned; otherwise the
		// report is sent first, then the message is logged, and true is returned.
		if (ci == null) {
			log0(message);
			return false;
		}
		
		ReportObject ro = new ReportObject();
		EnvContext env = EnvContext.thread();
		
		// A null context yields empty strings for the version, trace and account tags, while the
		// environment tags are still read from EnvContext.thread().
		ro.tag("ver", ctx == null ? "" : ctx.getVersion());
		ro.tag("traceid", ctx == null ? "" : ctx.getTraceId());
		ro.tag("acctname", ctx == null ? "" : ctx.getAccountName());
		ro.tag("appid", (String)env.get("appId"));
		ro.tag("formid", (String)env.get("formId"));
		ro.tag("formname", (String)env.get("formname"));
		ro.tag("opkey", (String)env.get("opkey"));
		ro.tag("methodname", (String)env.get("methodName"));
		
		ro.tag("indicatorname", ci.getName());
		ro.tag("times", String.valueOf(ci.getTimes()));
		ro.tag("costs", String.valueOf(ci.getCosts()));
		ro.tag("maxCost", String.valueOf(ci.getMaxCost()));
		ro.tag("detail", ci.getDetail());

		ro.setType("pf_audit");

		AuditReports.report(false, new ReportObject[]{ro});
		
		log0(message);
		
		return true;
	}
	
}
