/*
 * Contract for turning keyed config content into Dubbo configs; the shared instance tries
 * OldJSONConfigParser before PropertiesConfigParser.
 */
package kd.bos.dubbo.configparser;

import com.alibaba.dubbo.config.AbstractConfig;

public abstract class ConfigParser {

	private static ConfigParser instance = new MultiConfigParser(new OldJSONConfigParser(),new PropertiesConfigParser());

	public static ConfigParser getInstance() {
		return instance;
	}

	public abstract AbstractConfig[] parse(String key, String content);

	public abstract boolean supportKey(String key);
}
