/*
 * Holds one route: a path expression, a service class and a singleton flag. It answers whether a
 * URL fits the route, which path variables the URL carries, and which service instance serves it.
 * setExpression always installs the prefix-based NomalMatcher, and a regex matcher implements the
 * same PathMatcher interface. Instances come from the class's no-arg constructor, followed by
 * initialize with the config.
 */
package kd.bos.kcf.router;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.kcf.KCFConfig;
import kd.bos.kcf.KCFException;
import kd.bos.kcf.ServiceType;

public class RouteRule {
	/**
	 * Null until setExpression runs, so matchedUrl and extractVars need that call first.
	 */
	PathMatcher matcher;
	
	public void setExpression(String exp) {
		this.matcher = new NomalMatcher(exp);
	}
	
	private Class<?> svc_class;
	public void setServiceClass(Class<?> clazz) {
		this.svc_class = clazz;
	}
	
	public Class<?> getServiceClass(){
		return svc_class;
	}
	
	private boolean singleton = false;
	public void setSingleton(boolean v) {
		this.singleton=v;
	}
	public boolean getSingleton() {
		return singleton;
	}
	
	public boolean matchedUrl(String url) {
		return this.matcher.match(url);
	}

	public Map<String, String> extractVars(String url) {
		return this.matcher.extractVars(url);
	}
	
	ServiceType instance;
	/**
	 * Synchronized so that concurrent first calls on a singleton rule build only one instance.
	 */
	public synchronized ServiceType getInstance(KCFConfig cfg) {
		// A singleton rule builds its instance once and reuses it.
		if (singleton) {
			if (instance == null) {
				instance = newInstance(cfg);
			}
			return instance;
		}
		return newInstance(cfg);
	}
	
	/**
	 * Builds a new instance through the no-arg constructor, then initializes it with cfg.
	 */
	private ServiceType newInstance(KCFConfig cfg) {
		try {
			ServiceType st = (ServiceType) this.svc_class.newInstance();
			if(st==null) {
				throw KCFException.InternalFmtEx("为%s生成的服务类型为空", this.svc_class);
			}
			st.initialize(cfg);
			return st;
		} catch (InstantiationException | IllegalAccessException e) {
			throw KCFException.InternalEx("创建服务类型实例时产生错误",e);
		}
	}
	
	class RegExMatcher implements PathMatcher {
		private Pattern pattern = Pattern.compile("kcf");

		public RegExMatcher(String regex) {
			pattern = Pattern.compile(regex);
		}

		@Override
		public boolean match(String url) {
			Matcher m = pattern.matcher(url);
			return m.find();
		}

		@Override
		public Map<String, String> extractVars(String url) {
			return null;
		}
	}

	class NomalMatcher implements PathMatcher {
		private String expression;

		public NomalMatcher(String exp) {
			this.expression = exp;
		}

		@Override
		public boolean match(String url) {
			// Matches on the literal text before the first '{'. For /kcf/{formId}/{operationId}
			// the prefix is /kcf/, so /kcf/bd/save matches; an expression without braces acts as a
			// plain prefix.
			int start = expression.length();
			if (expression.contains("{")) {
				start = expression.indexOf("{");
			}

			return url.startsWith(expression.substring(0, start));
		}

		@Override
		public Map<String, String> extractVars(String url) {
			// Pairs segments by position, so '/kcf/{formId}' against '/kcf/bd' gives formId=bd; a
			// placeholder past the URL's last segment maps to null.
			Map<String, String> map = new HashMap<String, String>();
			String[] url_segs = url.split("/");
			String[] exp_segs = expression.split("/");
			for (int i = 0; i < exp_segs.length; i++) {
				String p = exp_segs[i].trim();
				if (p.startsWith("{") && p.endsWith("}")) {
					String key = p.substring(1,p.length()-1);
					if (url_segs.length > i) {
						map.put(key, url_segs[i]);
					} else {
						map.put(key, null);
					}
				}
			}
			return map;
		}
	}

	interface PathMatcher {
		boolean match(String url);

		Map<String, String> extractVars(String url);
	}
}
