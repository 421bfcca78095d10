package kd.bos.config.client.var;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One variable of a VarMap and the keys whose values refer to it.
 */
public class VarItem {

	private final VarMap varMap;
	volatile String value;
	final Set<String> refKeys = ConcurrentHashMap.newKeySet();

	VarItem(VarMap varMap) {
		this.varMap = varMap;
	}

	/**
	 * Replaces every {{name}} of the value with the variables' current values.
	 */
	public String transform(String value) {
		return varMap.transform(value);
	}

}
