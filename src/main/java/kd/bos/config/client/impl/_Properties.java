package kd.bos.config.client.impl;

import java.util.Properties;

/**
 * The system properties installed once the global configuration has been merged into them.
 */
class _Properties extends Properties {

	private static final long serialVersionUID = 1L;

	_Properties(Properties properties) {
		putAll(properties);
	}

}
