/*
 * Bundles what a service needs for one request, plus a mutable map of variables that putEnvVars
 * fills and getEnvVar reads.
 */
package kd.bos.kcf;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kcf.message.KRequest;
import kd.bos.kcf.message.KResponse;

/**
 * One KCF request: the request, its response, the configuration and the variables taken from the
 * route path.
 */
public class ServiceContext {

	private final KRequest request;
	private final KResponse response;
	private final KCFConfig config;
	private final Map<String, String> envVars = new HashMap<>();

	public ServiceContext(KRequest request, KResponse response, KCFConfig config) {
		this.request = request;
		this.response = response;
		this.config = config;
	}

	public KRequest getRequest() {
		return request;
	}

	public KResponse getResponse() {
		return response;
	}

	public KCFConfig getConfig() {
		return config;
	}

	/**
	 * Merges into the existing variables, with a repeated name overwriting the earlier value; null
	 * adds nothing.
	 */
	public void putEnvVars(Map<String, String> vars) {
		if (vars != null) {
			envVars.putAll(vars);
		}
	}

	/**
	 * Returns null for a name that was never put.
	 */
	public String getEnvVar(String name) {
		return envVars.get(name);
	}
}
