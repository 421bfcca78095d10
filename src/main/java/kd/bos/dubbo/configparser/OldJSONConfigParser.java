/*
 * Turns content whose key ends in ".json" into Dubbo service and reference configs. Jackson binds
 * the content to a list of string maps, and each map's "type" chooses parseService or
 * parseReference. An entry that fails is logged and dropped. A null result, from unreadable
 * content or from no usable entries, lets MultiConfigParser fall through to the next parser.
 */
package kd.bos.dubbo.configparser;

import com.alibaba.dubbo.common.compiler.support.ClassUtils;
import com.alibaba.dubbo.config.AbstractConfig;
import com.alibaba.dubbo.config.ReferenceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import kd.bos.dubbo.config.KDReferenceConfig;
import kd.bos.dubbo.config.KDServiceBean;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.codehaus.jackson.map.ObjectMapper;

public class OldJSONConfigParser extends ConfigParser {
	private static final Log log = LogFactory.getLog(OldJSONConfigParser.class);

	@Override
	public boolean supportKey(String key) {
		return key.endsWith(".json");
	}

	@Override
	public AbstractConfig[] parse(String key, String content) {
		if (!supportKey(key)) {
			return null;
		}
		return _parse(key, content);
	}

	private AbstractConfig[] _parse(String key, String content) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			// Expects an object such as {"definitions":[{"type":"service","interface":"a.B"}]}.
			JsonModel model = mapper.readValue(content, JsonModel.class);
			ArrayList<AbstractConfig> configList = new ArrayList<>();
			for (Definition def : model.definitions) {
				AbstractConfig config = parse(key, def);
				if (config != null) {
					configList.add(config);
				}
			}
			// Returning null instead of an empty array makes MultiConfigParser try the next
			// parser.
			if (configList.isEmpty()) {
				return null;
			}
			return configList.toArray(new AbstractConfig[configList.size()]);
		} catch (IOException e) {
			log.error("error when parse " + key, e);
			return null;
		}
	}

	private AbstractConfig parse(String key, Definition def) {
		String type = def.get("type");
		// Throwable is caught so that a missing class, a non-numeric timeout or a failed
		// instantiation drops only this entry and not the whole document.
		try {
			if ("reference".equals(type)) {
				return parseReference(def);
			} else if ("service".equals(type)) {
				return parseService(def);
			} else {
				log.error("error when parse " + key + ",unknow type:" + type);
				return null;
			}
		} catch (Throwable t) {
			log.error("error when parse " + key, t);
			return null;
		}
	}

	private AbstractConfig parseService(Definition def) throws ClassNotFoundException {
		Properties props = new Properties();
		// Copying the map into Properties allows getProperty lookups; every value is already a
		// String.
		props.putAll(def);
		String interfaze = props.getProperty("interface");
		String clazz = props.getProperty("class");
		if (clazz == null) {
			// Without "class", the implementation is the interface name plus "Impl": for example,
			// interface a.B gives a.BImpl, which ClassUtils then instantiates.
			clazz = interfaze + "Impl";
		}
		String timeout = props.getProperty("timeout");

		Class<?> model = Class.forName(interfaze);
		Object bean = ClassUtils.newInstance(clazz);

		KDServiceBean service = new KDServiceBean();
		service.setInterface(model);
		service.setRef(bean);
		if (timeout != null) {
			// Surrounding whitespace is trimmed; a non-integer throws NumberFormatException, which
			// parse(String, Definition) catches.
			service.setTimeout(Integer.parseInt(timeout.trim()));
		}
		String[] appIds = getAppIds(props);
		service.setAppIds(appIds);
		return service;
	}

	private String[] getAppIds(Properties props) {
		// A definition's own appIds value takes precedence over the JVM-wide appIds system
		// property.
		String str = props.getProperty("appIds");
		if (str == null) {
			str = System.getProperty("appIds");
		}
		return Instance.parseAppIds(str);
	}

	private AbstractConfig parseReference(Definition def) throws ClassNotFoundException {
		Properties props = new Properties();
		props.putAll(def);
		String id = props.getProperty("id");
		String interfaze = props.getProperty("interface");
		String timeout = props.getProperty("timeout");
		String url = props.getProperty("url");
		if (url == null) {
			// Falls back to the dubbo.consumer.url system property; when both are absent, no url
			// is set on the reference.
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
			ref.setTimeout(Integer.parseInt(timeout.trim()));
		}
		return ref;
	}

	

	/**
	 * String values let each definition be copied straight into Properties.
	 */
	static class Definition extends HashMap<String, String>{
	}

	/**
	 * The public no-argument constructor and accessors let Jackson bind the top-level object.
	 */
	static class JsonModel {

		public JsonModel() {

		}

		/**
		 * Starts empty, so content without "definitions" yields no configs and a null result.
		 */
		public List<Definition> definitions = new ArrayList<Definition>();

		public List<Definition> getDefinitions() {
			return definitions;
		}

		public void setDefinitions(List<Definition> definitions) {
			this.definitions = definitions;
		}
	}
}
