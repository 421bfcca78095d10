/*
 * Contract for binding a debug id to a provider route key; the static accessors delegate to a
 * process-wide holder.
 */
package kd.bos.dubbo.debug.conf;

public interface DebugAttachConf {

	void attach(String debugId, String url);

	void detachByDebugId(String debugId);

	void detachByRouteKey(String routeKey);

	String getRouteKey(String debugId);

	static DebugAttachConf get() {
		return DebugAttachConfHolder.get();
	}

	static void set(DebugAttachConf c) {
		DebugAttachConfHolder.set(c);
	}

}
