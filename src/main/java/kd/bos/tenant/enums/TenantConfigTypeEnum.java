package kd.bos.tenant.enums;

/**
 * Where the tenant code of a web request comes from (tenant.code.type).
 */
public enum TenantConfigTypeEnum {
	/** domain.tenantCode */
	config,
	/** the tenantAlias header */
	header,
	/** the context path */
	context,
	/** the third label from the right of the host name */
	subdomain,
	/** the second label from the right of the host name */
	domain,
	/** not set or unknown: no tenant code */
	none;

	public static TenantConfigTypeEnum getTenantConfigTypeByString(String value) {
		for (TenantConfigTypeEnum type : values()) {
			if (type.name().equalsIgnoreCase(value)) {
				return type;
			}
		}
		return none;
	}
}
