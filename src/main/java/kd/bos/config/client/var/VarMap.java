package kd.bos.config.client.var;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.config.client.Configuration;
import kd.bos.config.client.util.VarUtils;

/**
 * The variables of a configuration (name to value), which other values use as {{name}}, names
 * case-insensitive. When a variable changes, the listener is told once for each key that refers
 * to it.
 */
public class VarMap {

	private final Map<String, VarItem> items = new ConcurrentHashMap<>();
	private final VarChangeListener listener;

	public VarMap(Configuration configuration, VarChangeListener listener) {
		this.listener = listener;
		configuration.toMap().forEach((name, value) -> item(name).value = value);
		configuration.addConfigurationChangeListener((key, value) -> onChange((String) key, (String) value));
	}

	public VarItem get(String name) {
		return items.get(normalize(name));
	}

	private VarItem item(String name) {
		return items.computeIfAbsent(normalize(name), k -> new VarItem(this));
	}

	private static String normalize(String name) {
		return name.toLowerCase().trim();
	}

	private void onChange(String name, String value) {
		VarItem item = item(name);
		item.value = value;
		for (String refKey : item.refKeys) {
			listener.onChange(refKey, name, value);
		}
	}

	/**
	 * Records the key as referring to each variable its value names.
	 */
	void reference(String key, String value) {
		if (value == null) {
			return;
		}
		int p1 = value.indexOf("{{");
		while (p1 != -1) {
			int p2 = value.indexOf("}}", p1 + 2);
			if (p2 == -1) {
				break;
			}
			item(value.substring(p1 + 2, p2)).refKeys.add(key);
			p1 = value.indexOf("{{", p2 + 2);
		}
	}

	String transform(String value) {
		Map<String, String> values = new HashMap<>();
		items.forEach((name, item) -> {
			if (item.value != null) {
				values.put(name, item.value);
			}
		});
		return VarUtils.get(value, values);
	}

}
