package kd.bos.config.client.abc;

/**
 * Copies a merged configuration value into the system properties.
 */
public interface SystemPropertySetter {

	void set(String key, String value);

}
