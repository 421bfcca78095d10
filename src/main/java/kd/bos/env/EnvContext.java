package kd.bos.env;

import java.util.HashMap;
import java.util.Map;

/**
 * Values describing what the current thread works on (appId, formId, formname, opkey,
 * methodName), read by the audit logger.
 */
public class EnvContext {

	private static final ThreadLocal<EnvContext> current = ThreadLocal.withInitial(EnvContext::new);

	private final Map<String, Object> values = new HashMap<>();

	public static EnvContext thread() {
		return current.get();
	}

	public Object get(String key) {
		return values.get(key);
	}

}
