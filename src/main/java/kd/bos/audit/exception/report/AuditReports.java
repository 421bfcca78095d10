package kd.bos.audit.exception.report;

import java.util.concurrent.CompletableFuture;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.report.ReportObject;

/**
 * Writes report objects, one line each, to the "AuditReports" log; async hands the writing to the
 * common pool.
 */
public class AuditReports {

	private static Log log = LogFactory.getLog("AuditReports");

	public static void report(boolean async, ReportObject[] reportObjects) {
		if (async) {
			CompletableFuture.runAsync(() -> write(reportObjects));
		} else {
			write(reportObjects);
		}
	}

	private static void write(ReportObject[] reportObjects) {
		for (ReportObject ro : reportObjects) {
			log.info(ro.toString());
		}
	}

}
