package kd.bos.config.client.var;

import kd.bos.config.client.abc.SystemPropertySetter;

/**
 * Sets the system property to the value with its variables replaced, and remembers which
 * variables the key refers to so their changes reach it.
 */
public class VarSystemPropertySetter implements SystemPropertySetter {

	private final VarMap varMap;

	public VarSystemPropertySetter(VarMap varMap) {
		this.varMap = varMap;
	}

	@Override
	public void set(String key, String value) {
		varMap.reference(key, value);
		System.setProperty(key, varMap.transform(value));
	}

}
