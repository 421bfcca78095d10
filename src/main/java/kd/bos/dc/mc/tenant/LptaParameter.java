/*
 * Carries one tenant's token settings, fixed at construction and read through getters; all four
 * stay strings, so any parsing of expiration or the flag falls to the caller.
 */
package kd.bos.dc.mc.tenant;

/**
 * A tenant's LTPA token settings from the management centre.
 */
public class LptaParameter {

	private String tenantId;

	private String secret;

	private String expiration;

	private String islmbcsencode;

	public LptaParameter(String tenantId, String secret, String expiration, String islmbcsencode) {
		this.tenantId = tenantId;
		this.secret = secret;
		this.expiration = expiration;
		this.islmbcsencode = islmbcsencode;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getSecret() {
		return secret;
	}

	public String getExpiration() {
		return expiration;
	}

	public String getIslmbcsencode() {
		return islmbcsencode;
	}
}
