/*
 * Maps JDBC driver class names to numeric database type codes and finds a constant by its driver
 * class name, with MYSQL as the fallback.
 */
package kd.bos.dc.mc;

public enum DriverType {

	/**
	 * 驱动类
	 * 
	 */
	ORACE("oracle.jdbc.driver.OracleDriver", 3), MYSQL("com.mysql.cj.jdbc.Driver", 1), MARIA("org.mariadb.jdbc.Driver", 2), 
	POSTGRESQL("org.postgresql.Driver", 4), DM("dm.jdbc.driver.DmDriver", 5);

	private String dbDriver;
	/**
	 * 1,mysql,2:mariadb，3：oralce,4:pg,5:dm
	 */
	private int dbType;

	private DriverType(String driver, int dbTypeParameter) {
		this.dbDriver = driver;
		this.dbType = dbTypeParameter;
	}

	public String getDbDriver() {
		return dbDriver;
	}

	public void setDbDriver(String dbDriver) {
		this.dbDriver = dbDriver;
	}

	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}
	
	/**
	 * Scans every constant and keeps the last one whose driver name equals the argument, so
	 * "org.postgresql.Driver" gives POSTGRESQL with type 4, while a null or unknown name leaves
	 * the MYSQL default.
	 */
	public static DriverType getDriverTypeByString(String driver) {
		DriverType returnValue = MYSQL;
		DriverType[] types = DriverType.values();
		for(DriverType driverType :types) {
			if (driverType.getDbDriver().equals(driver)) {
				returnValue = driverType;
			}
		}
		return returnValue;
	}

}
