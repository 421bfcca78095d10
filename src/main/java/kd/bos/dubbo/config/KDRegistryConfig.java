/*
 * Dubbo registry config that appends the fixed router name to the registry URL and publishes a
 * root path as its group parameter.
 */
package kd.bos.dubbo.config;

import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.support.Parameter;

public class KDRegistryConfig extends RegistryConfig{
	private static final long serialVersionUID = 4356456404279172969L;
	
	/**
	 * Stays null until setRoot is called.
	 */
	private String root;
	
	@Parameter(key = "router", append = true)
	public String getRouter() {
		return "kd_debug_router";
	}

	// the registry's "group" is the root path ZookeeperRegistry registers under
	@Parameter(key = "group")
	public String getRoot() {
		return root;
	}

	public void setRoot(String root) {
		this.root = root;
	}
}
