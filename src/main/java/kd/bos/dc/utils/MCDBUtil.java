/*
 * Opens JDBC connections from a Properties set naming driverClassName and url, creating each
 * driver reflectively once and reusing it from driverMap. The two-string getConnection builds that
 * set through getDBProperties.
 */
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.mc.DriverType;

public class MCDBUtil {


	public static boolean IS_IN_TEST_ENV = false;
  public static Connection getConnection(Properties properties) throws Exception {
	  String cls = properties.getProperty("driverClassName");
	  int dbType = getDBTypeByDriver(cls);
	  // The cache key is the database type from DriverType, not the class name, so the first
	  // driver created for a type serves every later class name of that type; a failed creation is
	  // thrown and not stored, so the next call tries again.
	  Driver driver = (Driver)driverMap.computeIfAbsent(Integer.valueOf(dbType), k -> {
		  try {
			  Driver driver1;
			  synchronized (driverMap) {
				 driver1 = (Driver)Class.forName(cls).newInstance();
			  }
			  return driver1;
		  } catch (Exception e) {
			  throw new RuntimeException("Create driver instance  " + cls + " failed: " + e.getMessage());
		  }
	  });
		// "user" falls back to "username". If neither is set, the credentials come from the URL.
		if (!properties.containsKey("user") && properties.containsKey("username")) {
			// This writes into the caller's Properties object.
			properties.setProperty("user", properties.getProperty("username"));
		}
	  return driver.connect(properties.getProperty("url"), properties);
  }
  private static int getDBTypeByDriver(String driver) {
	  return DriverType.getDriverTypeByString(driver).getDbType();
  }
  private static Map<Integer, Driver> driverMap = new ConcurrentHashMap<>();

  public static Connection getConnection(String driverName, String url) throws Exception {
    return getConnection(getDBProperties(driverName, url));
  }
	
  public static Properties getDBProperties(String driverName, String url) {
	  Properties properties = new Properties();
	  properties.setProperty("driverClassName", driverName);
	  properties.setProperty("url", url);
	  return properties;
  }
}
