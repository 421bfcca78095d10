/*
 * Static helpers that write messages at INFO through one logger named after BizLog.
 */
package kd.bos.logging;

public class BizLog {
	
	private static Log log = LogFactory.getLog(BizLog.class);
	
	public static void log(String msg) {
		log.info(msg);
	}
	
	public static void log(LogTags tags, String msg) {
		log.info(msg);
	}
	
}
