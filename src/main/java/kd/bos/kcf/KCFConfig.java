package kd.bos.kcf;

import javax.servlet.ServletConfig;

/**
 * KCF configuration handed to service types: the init parameters of the KCF servlet.
 */
public class KCFConfig {

	private final ServletConfig servletConfig;

	public KCFConfig(ServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}

	public String getParameter(String name) {
		return servletConfig.getInitParameter(name);
	}
}
