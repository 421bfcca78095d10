/*
 * Checks, creates and fills MySQL databases through JDBC and the mysql command-line client. The
 * connection helpers take a driver class from getDriverByType and a URL from getUrlByType, open a
 * fresh DriverManager connection per call and close it in finally. exeSQLFile finds the script and
 * the client binary relative to the parent of the working directory (user.dir) and pipes the
 * script into a client process. Only the MySQL and Oracle type codes are recognised, and any other
 * code makes both lookup helpers throw.
 */
package kd.bos.login.utils;

import kd.bos.util.StringUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.emun.MCDBType;
import kd.bos.util.ExceptionUtils;

public class DBUtils 
{
	private static Log logger = LogFactory.getLog(DBUtils.class);

	/**
	 * Returns true if the schema holds at least one table or, failing that, at least one stored
	 * procedure. Any empty argument gives false, and so does any exception, which is logged rather
	 * than thrown.
	 */
	public static boolean testMysqlDBExistTable(String dataBaseString, String ip, String port, String username,
			String password) {
		if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(port) || StringUtils.isEmpty(username)
				|| StringUtils.isEmpty(password)) {
			return false;
		}
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			String driver = DBUtils.getDriverByType(MCDBType.MYSQL.getCode());
			// A non-numeric port makes parseInt throw NumberFormatException, which the catch below
			// turns into false.
			String url = DBUtils.getUrlByType(MCDBType.MYSQL.getCode(), ip, port == null ? 0 : Integer.parseInt(port));

			if (StringUtils.isEmpty(url)) {
				return false;
			}

			// Appending the schema name makes the connection itself fail when that schema does not
			// exist, so this case also ends in false through the catch.
			url = url + "/" + dataBaseString;

			Class.forName(driver); // 动态加载mysql驱动
			connection = DriverManager.getConnection(url, username, password);
			String sql = "show tables";
			pstmt = connection.prepareStatement(sql);
			rs = pstmt.executeQuery();
			// A single row from "show tables" is enough, so the procedure query runs only for a
			// schema that has no tables.
			if(rs.next()) {
				return true;
			}
			
			// mysql.proc is MySQL's stored-routine table. The type filter counts procedures only,
			// not functions.
			sql = "select `name` from mysql.proc where db = ? and `type` = 'PROCEDURE'";
			pstmt = connection.prepareStatement(sql);
			pstmt.setString(1, dataBaseString);
			rs = pstmt.executeQuery();
			if(rs.next()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		} finally {
			// Only the connection is closed here. Under JDBC, closing a connection also releases
			// its statements and result sets.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
		}
		return false;
	}
	
	/**
	 * 根据类型返回驱动类
	 * 
	 * @param type
	 * @return
	 * @throws Exception 
	 */
	public static String getDriverByType(String type) throws Exception {
		// Matching against the MCDBType codes ignores case. An unknown or null type throws with
		// the type in the message, so the empty default is never returned.
		String driver = "";
		if (MCDBType.MYSQL.getCode().equalsIgnoreCase(type)) {
			driver = "com.mysql.jdbc.Driver";
		} else if (MCDBType.ORACLE.getCode().equalsIgnoreCase(type)) {
			driver = "oracle.jdbc.driver.OracleDriver";
		} else {
			throw new Exception("暂不支持" + type + "数据库");
		}
		return driver;
	}

	/**
	 * 根据类型返回连接串
	 * 
	 * @param type
	 * @return
	 * @throws Exception 
	 */
	public static String getUrlByType(String type, String ip, int port) throws Exception {
		String url = "";
		if (MCDBType.MYSQL.getCode().equalsIgnoreCase(type)) {
			url = "jdbc:mysql://" + ip + ":" + port;
		} else if (MCDBType.ORACLE.getCode().equalsIgnoreCase(type)) {
			url = "jdbc:oracle:thin:@" + ip + ":" + port;
		} else {
			throw new Exception("暂不支持" + type + "数据库");
		}
		return url;
	}

	/**
	 * Feeds a script file from getLocalDBDirect() as standard input to the mysql client against
	 * databaseName. If the process exits non-zero, it throws an exception carrying the client's
	 * collected error output.
	 */
	public static void exeSQLFile(String hostIp, String port, String userName, String password, String databaseName,
			String fileName) throws IOException, Exception {
		try {

			// getLocalDBDirect also sets the tenant.dbfile.directory system property as a side
			// effect.
			String localFilePath = DBUtils.getLocalDBDirect();
			if (!localFilePath.endsWith(File.separator)) {
				localFilePath = localFilePath + File.separator;
			}
			String os = System.getProperty("os.name");
			Process process;
			String mysqlCommand;
			// On Windows the client comes from getMysqlDirectory (the parent of user.dir plus
			// "tools"). Elsewhere it comes from user.dir/../tools, which reaches the same folder
			// through a relative step.
			if (os.toLowerCase().startsWith("win")) {
				logger.info("window environment recover db");
				String mysqlPath = DBUtils.getMysqlDirectory();
				mysqlCommand = mysqlPath + "mysql";
			} else {
				logger.info("linux environment recover db");
				String tmp = System.getProperty("user.dir");
				if (!tmp.endsWith("/") && !tmp.endsWith("\\")) {
					tmp += File.separator;
				}
				String tools_dir = tmp + ".." + File.separator + "tools" + File.separator;
				mysqlCommand = tools_dir + "mysql";
			}
			// Each flag is joined to its value in one argument, such as "-P3306", which is the
			// form the client accepts for short options.
			ProcessBuilder builder = new ProcessBuilder(mysqlCommand, "-h" + hostIp, "-u" + userName,
					"-p" + password, "-P" + port, "--default-character-set=utf8", databaseName);
			builder.redirectInput(new File(localFilePath + fileName));
			// Standard output goes to this JVM's own output, so only the error stream has to be
			// drained here.
			builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			process = builder.start();
			// The error stream is decoded as GBK, and its lines are joined with no separator.
			Reader reader = new InputStreamReader(process.getErrorStream(), "gbk");
			BufferedReader bf = new BufferedReader(reader);
			String errorStr = "";
			String line = "";
			// The error stream is read to the end before waitFor, so the child cannot block on a
			// full error pipe while this thread waits for it.
			try {
				while ((line = bf.readLine()) != null)
					errorStr = errorStr + line;
			} finally {
				bf.close();
			}
			if (process.waitFor() != 0) {
				logger.info(databaseName + "插入数据库脚本失败");
				throw new Exception(errorStr);
			}
			logger.info(databaseName + "恢复脚本成功");
		} catch (Exception e) {
			logger.info("恢复数据库失败，抛出异常" + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Returns the tenant.dbfile.directory property. When user.dir is a directory, it first sets
	 * that property to the parent of user.dir plus db/mc, so "/app/bin" gives "/app/db/mc".
	 * Otherwise it returns whatever value the property already held, possibly null.
	 */
	public static String getLocalDBDirect() {
		String tmp = System.getProperty("user.dir");
		if (!tmp.endsWith("/") && !tmp.endsWith("\\")) {
			tmp += File.separator;
		}
		File root = new File(tmp);
		if (root.isDirectory()) {
			String path = root.getParent() + File.separator + "db" + File.separator + "mc";
			System.setProperty("tenant.dbfile.directory", path);
		}
		
		return System.getProperty("tenant.dbfile.directory");
	}

	/**
	 * For example, user.dir "/app/bin" gives "/app/tools/", with a trailing separator so that
	 * callers can append the executable name directly.
	 */
	public static String getMysqlDirectory() {
		String root = DBUtils.getLocalDirectory();
		if (!root.endsWith("/") && !root.endsWith("\\")) {
			root += File.separator;
		}
		root += "tools" + File.separator;
		return root;
	}

	/**
	 * Returns the empty string when user.dir is not a directory. getMysqlDirectory then turns that
	 * into a separator followed by "tools" and another separator.
	 */
	private static String getLocalDirectory() {
		String path = "";
		String tmp = System.getProperty("user.dir");
		if (!tmp.endsWith("/") && !tmp.endsWith("\\")) {
			tmp += File.separator;
		}
		File root = new File(tmp);
		if (root.isDirectory()) {
			path = root.getParent();
		}
		return path;
	}

	public static void createMysqlDB(String dataBaseString, String hostIp, String port, String userName, String password)
			throws Exception {
		// The name is concatenated straight into the statement, so it must already be a valid
		// MySQL identifier.
		String sql = "create database " + dataBaseString;
		exeSqlByMysql(hostIp, port, userName, password, sql);
	}

	/**
	 * Connects to the server with no database selected and runs one statement. It returns
	 * Statement.execute's result, which is true only when the statement produces a result set, so
	 * a successful CREATE DATABASE returns false. An empty ip skips all work and returns false,
	 * and exceptions are logged and then rethrown.
	 */
	public static boolean exeSqlByMysql(String ip, String port, String username, String password, String sql)
			throws Exception {
		boolean isSuccess = false;
		if (StringUtils.isNotEmpty(ip)) {
			Connection connection = null;
			Statement pstmt = null;
			try {
				String driver = DBUtils.getDriverByType(MCDBType.MYSQL.getCode());
				String url = DBUtils.getUrlByType(MCDBType.MYSQL.getCode(), ip,
						port == null ? 0 : Integer.parseInt(port));
				Class.forName(driver); // 动态加载类
				connection = DriverManager.getConnection(url, username, password);
				pstmt = connection.createStatement();
				isSuccess = pstmt.execute(sql);
			} catch (Exception e) {
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				throw e;
			} finally {
				if (pstmt != null) {
					try {
						pstmt.close();
					} catch (SQLException e) {
						logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
					}
				}
				if (connection != null) {
					try {
						connection.close();
					} catch (SQLException e) {
						logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
					}
				}
			}
		}
		return isSuccess;
	}

	/**
	 * 根据ip,端口,用户名 密码获取数据库
	 * 
	 * 
	 * @param dataBaseString
	 * @param ip
	 * @param port
	 * @param username
	 * @param password
	 * @return
	 */
	public static boolean testMysqlDBExist(String dataBaseString, String ip, String port, String username,
			String password) {
		// Existence is judged only by whether a connection to ip:port/dataBaseString opens. Any
		// failure, such as bad credentials, an unreachable host, a missing schema or a non-numeric
		// port, returns false after being logged.
		if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(port) || StringUtils.isEmpty(username)
				|| StringUtils.isEmpty(password)) {
			return false;
		}
		Connection connection = null;
		try {
			String driver = DBUtils.getDriverByType(MCDBType.MYSQL.getCode());
			String url = DBUtils.getUrlByType(MCDBType.MYSQL.getCode(), ip, port == null ? 0 : Integer.parseInt(port));

			if (StringUtils.isEmpty(url)) {
				return false;
			}

			url = url + "/" + dataBaseString;

			Class.forName(driver); // 动态加载mysql驱动
			connection = DriverManager.getConnection(url, username, password);
			return true;
		} catch (Exception e) {
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				}
			}
		}
		return false;
	}
}
