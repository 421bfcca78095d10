/*
 * Maps the database type codes "1" and "3" to MYSQL and ORACLE.
 */
package kd.bos.login.emun;

public enum MCDBType {
	
	MYSQL("1"),
	
	ORACLE("3");
	
	String code;
	
	private MCDBType(String typeCode) {
		this.code = typeCode;
	}
	
	public String getCode() {
		return code;
	}
	
	/**
	 * Scans every constant and returns null for an unknown or null code.
	 */
	public static MCDBType getDBTypeByCode(String code) {
		MCDBType returnV = null;
		for (MCDBType mDBType : MCDBType.values()) {
			if (mDBType.getCode().equals(code)) {
				returnV = mDBType;
				break;
			}
		}
		return returnV;
	}

}
