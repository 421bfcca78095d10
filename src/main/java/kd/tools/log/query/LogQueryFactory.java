/*
 * Supplies the LogQuery implementation registered under the extension key "es" from a shared
 * extension factory.
 */
package kd.tools.log.query;

import kd.tools.log.util.ExtensionFactory;

public class LogQueryFactory {
	
	private static ExtensionFactory<LogQuery> factory = ExtensionFactory.getExtensionFacotry(LogQuery.class);
	
	public static LogQuery getLogQuery(){
		return factory.getExtension("es");
	}
}
