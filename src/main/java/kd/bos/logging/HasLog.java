/*
 * Mixin whose default getLog returns a logger named after the implementing runtime class.
 */
package kd.bos.logging;

public interface HasLog {
	default Log getLog() {
		return LogFactory.getLog(getClass());
	}
}
