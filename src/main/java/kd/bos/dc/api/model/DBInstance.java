/*
 * Serializable settings for one database instance: route key, read-only marker, address,
 * credentials, type, read weight and extra properties. Values are stored as given, without
 * validation.
 */
package kd.bos.dc.api.model;

import java.io.Serializable;
import java.util.Properties;

public class DBInstance implements  Serializable {
	String routeKey;
	/**
	 * Kept as a string; Account.getDefaultDBInstance treats "0" as writable.
	 */
	String readOnly;

	String DBInsatnce;
	String dbport;
	String dbip;
	String dbuser;
	String dbpassword;
	String dbtype;

	/**
	 * 数据源的读权重，0表示没设置
	 */
	int loadFactor = 0;

	/**
	 * Starts as an empty Properties; the getter returns this same object, so caller changes alter
	 * this instance.
	 */
	Properties defaultProperties =new Properties();
	
	/**
	 * 0 means no weight was set.
	 */
	public int getLoadFactor() {
		return loadFactor;
	}
	public Properties getDefaultProperties() {
		return defaultProperties;
	}

	public String getRouteKey() {
		return routeKey;
	}
	public void setRouteKey(String routeKey) {
		this.routeKey = routeKey;
	}
	public String getReadOnly() {
		return readOnly;
	}
	public void setReadOnly(String readOnly) {
		this.readOnly = readOnly;
	}
	public String getDBInsatnce() {
		return DBInsatnce;
	}
	public void setDBInsatnce(String dBInsatnce) {
		DBInsatnce = dBInsatnce;
	}
	public String getDbport() {
		return dbport;
	}
	public void setDbport(String dbport) {
		this.dbport = dbport;
	}
	public String getDbip() {
		return dbip;
	}
	public void setDbip(String dbip) {
		this.dbip = dbip;
	}
	public String getDbuser() {
		return dbuser;
	}
	public void setDbuser(String dbuser) {
		this.dbuser = dbuser;
	}
	public String getDbpassword() {
		return dbpassword;
	}
	public void setDbpassword(String dbpassword) {
		this.dbpassword = dbpassword;
	}
	public String getDbtype() {
		return dbtype;
	}
	public void setDbtype(String dbtype) {
		this.dbtype = dbtype;
	}
	public void setLoadFactor(int loadFactor) {
		this.loadFactor = loadFactor;
	}
	public void setDefaultProperties(Properties defaultProperties) {
		this.defaultProperties = defaultProperties;
	}
}
