/*
 * Chains parsers in constructor order: the first parser that supports the key and returns a
 * non-null array wins, and if none does the result is null.
 */
package kd.bos.dubbo.configparser;

import com.alibaba.dubbo.config.AbstractConfig;

public class MultiConfigParser extends ConfigParser {

	private ConfigParser[] parsers;

	public MultiConfigParser(ConfigParser... parsers) {
		this.parsers = parsers;
	}

	@Override
	public AbstractConfig[] parse(String key, String content) {
		for (ConfigParser parser : parsers) {
			if (parser.supportKey(key)) {
				AbstractConfig[] configs = parser.parse(key, content);
				if (configs != null) {
					return configs;
				}
			}
		}

		return null;
	}

	@Override
	public boolean supportKey(String key) {
		// Accepts every key and leaves the real filtering to the delegates.
		return true;
	}
}
