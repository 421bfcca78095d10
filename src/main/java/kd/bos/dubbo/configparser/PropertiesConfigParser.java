/*
 * Builds one Dubbo config from a keyed properties text: keys ending in ".service" give an exported
 * service bean whose implementation is created by class name, and keys ending in ".consumer" give
 * a reference config. parse strips the suffix to get the default interface name, hands the text to
 * one of the two private builders, and turns any failure into a KDException carrying the key.
 * Settings missing from the text fall back to JVM system properties.
 */
package kd.bos.dubbo.configparser;

import com.alibaba.dubbo.common.compiler.support.ClassUtils;
import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.ReferenceConfig;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import kd.bos.dubbo.config.KDReferenceConfig;
import kd.bos.dubbo.config.KDServiceBean;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The key names the interface: "com.x.Foo.service" means a service for com.x.Foo and
 * "com.x.Foo.consumer" a reference, unless the content sets "interface".
 */
public class PropertiesConfigParser extends ConfigParser {
	private static final Log log = LogFactory.getLog(PropertiesConfigParser.class);

	private final String ext_service = ".service";
	private final String ext_consumer = ".consumer";

	@Override
	public boolean supportKey(String key) {
		// The suffix match is case-sensitive, so a key such as "Foo.SERVICE" is not supported.
		return key.endsWith(ext_service) || key.endsWith(ext_consumer);
	}

	@Override
	public AbstractConfig[] parse(String key, String content) {
		AbstractConfig config = null;
		try {
			if (key.endsWith(ext_service)) {
				// For example "com.x.Foo.service" (17 characters) minus ".service" (8) leaves
				// "com.x.Foo".
				config = parseServiceConfig(key.substring(0, key.length() - ext_service.length()), content);
			} else if (key.endsWith(ext_consumer)) {
				config = parseReferenceConfig(key.substring(0, key.length() - ext_consumer.length()), content);
			}
			// Reached only when neither suffix matches, that is, when supportKey would return
			// false.
			if (config == null) {
				return null;
			}
			return new AbstractConfig[] { config };
		} catch (Throwable t) {
			log.error("error when parse dubbo config by key:" + key, t);
			throw new KDException(t, BosErrorCode.configParseException, key);
		}
	}

	private AbstractConfig parseReferenceConfig(String defaultInterface, String content)
			throws IOException, ClassNotFoundException {
		Properties props = new Properties();
		props.load(new StringReader(content));
		String id = props.getProperty("id");
		String interfaze = props.getProperty("interface", defaultInterface);
		String timeout = props.getProperty("timeout");
		String async = props.getProperty("async");
		if (async == null) {
			// The JVM-wide default applies only when the text has no "async" entry.
			async = System.getProperty("dubbo.consumer.async");
		}
		String url = props.getProperty("url");
		if (url == null) {
			// Lookup order: the content's "url", then dubbo.consumer.url.<interface from the key>,
			// then dubbo.consumer.url. The per-interface property uses the key's name even when
			// "interface" is overridden.
			url = System.getProperty("dubbo.consumer.url." + defaultInterface);
		}
		if (url == null) {
			url = System.getProperty("dubbo.consumer.url");
		}
		Class<?> model = Class.forName(interfaze);
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ReferenceConfig ref = new KDReferenceConfig();
		ref.setId(id);
		ref.setInterface(model);
		if (url != null) {
			ref.setUrl(url);
		}
		if (timeout != null) {
			// The value is trimmed, so " 3000 " parses as 3000; text that is not a number throws
			// NumberFormatException.
			ref.setTimeout(Integer.parseInt(timeout.trim()));
		}
		if (async != null) {
			// Boolean.valueOf gives true only for "true" in any case; any other text gives false.
			ref.setAsync(Boolean.valueOf(async.trim()));
		}
		return ref;
	}

	private AbstractConfig parseServiceConfig(String defaultInterface, String content) throws IOException, ClassNotFoundException {
		Properties props = new Properties();
		props.load(new StringReader(content));
		String interfaze = props.getProperty("interface", defaultInterface);
		String clazz = props.getProperty("class");
		if (clazz == null) {
			// The implementation class defaults to interface plus "Impl", for example "com.x.Foo"
			// becomes "com.x.FooImpl".
			clazz = interfaze + "Impl";
		}
		String timeout = props.getProperty("timeout");
		Class<?> model = Class.forName(interfaze);
		// Creates the implementation from its class name; a failure here reaches parse and is
		// wrapped there.
		Object bean = ClassUtils.newInstance(clazz);
		KDServiceBean service = new KDServiceBean();
		service.setInterface(model);
		service.setRef(bean);
		if (timeout != null) {
			service.setTimeout(Integer.parseInt(timeout.trim()));
		}
		String[] appIds = getAppIds(props);
		service.setAppIds(appIds);
		return service;
	}

	private String[] getAppIds(Properties props) {
		String str = props.getProperty("appIds");
		// A per-file "appIds" wins over the JVM-wide "appIds" property.
		if (str == null) {
			str = System.getProperty("appIds");
		}
		// str is still null here when neither the text nor the JVM sets appIds.
		return Instance.parseAppIds(str);
	}
}
