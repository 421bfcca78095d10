/*
 * Dubbo service config that also carries the service's app ids and a default-app-id flag, and
 * appends the fixed router name to the router URL parameter.
 */
package kd.bos.dubbo.config;

import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.config.support.Parameter;

public class KDServiceBean extends ServiceConfig<Object> {

	private static final long serialVersionUID = -2231650219691958558L;

	/**
	 * OldJSONConfigParser fills this from the definition's appIds or from the appIds system
	 * property.
	 */
	private String[] appIds;

	private boolean hasDefaultAppId;

	public String[] getAppIds() {
		return appIds;
	}

	public void setAppIds(String[] appIds) {
		this.appIds = appIds;
	}

	public void setHasDefaultAppId(boolean hasDefaultAppId) {
		this.hasDefaultAppId = hasDefaultAppId;
	}

	public boolean isHasDefaultAppId() {
		return hasDefaultAppId;
	}

	@Parameter(key = "router", append = true)
	public String getRouter() {
		return "kd_debug_router";
	}
}
