/*
 * Serves tenant, data center and database connection details by querying the t_mc_tenants and
 * t_mc_datacenter tables directly. It also forwards web-client file and key/value requests to API
 * paths through MCApiUtil. Each database method takes the driver class and decoded URL from
 * getMCMainDBInfo, opens its own connection, and releases result set, statement and connection
 * with SQLUtils.cleanup in finally. getDBInstances borrows the caller's open connection, so it has
 * to run before that cleanup. Database failures are logged and rethrown as KDException with
 * BosErrorCode.configNotFound.
 */
package kd.bos.dc.mc.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.TripInfo;
import kd.bos.dc.mc.tenant.LptaParameter;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

/**
 * 直接访问mcdb获取租户中心等信息
 */
public class LoginMCServiceDbImpl implements LoginMCService {
	private Log logger = LogFactory.getLog(LoginMCServiceDbImpl.class);
	/**
	 * API paths handed to MCApiUtil.getMCAPIInfo: the /kapi pair carries web-client file lists,
	 * and the /datasave pair carries a single key/value pair.
	 */
	private static final String MC_API_GETWEBCLIENTFILESSERVICE = "/kapi/app/mc/GetWebClientFilesService";
	private static final String MC_API_WEBCLIENTFILESSAVESERVICE = "/kapi/app/mc/WebClientFilesSaveService";
	private static final String MC_API_GET_MC_DATA = "/datasave/get";
	private static final String MC_API_SET_MC_DATA = "/datasave/set";
	/**
	 * Returns a two-slot array: index 0 is the JDBC driver class and index 1 is the URL after
	 * Encrypters.decode. Both system properties are read again on every call, so nothing is
	 * cached.
	 */
	private String[] getMCMainDBInfo() {
		String[] mcDBInfo = new String[2];
		// 账户中心数据库连接信息

		String driver = System.getProperty("mcdbdriver_ksql");
		String url = System.getProperty("mcdburl_ksql");
		url = Encrypters.decode(url);

		mcDBInfo[0] = driver;
		mcDBInfo[1] = url;
		return mcDBInfo;
	}

	/**
	 * Builds the driver class and JDBC URL for a tenant's database from the first t_mc_datacenter
	 * row whose froutekey is empty or 'basedata'. The loop returns inside its first pass, so later
	 * rows are never read. When no row matches, an empty array comes back, so callers must check
	 * the length before reading index 0 or 1.
	 */
	public String[] getTenantDBInfo(String tenantid, String sandboxId1) {
		String[] mcDBInfo = getMCMainDBInfo();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Class.forName(mcDBInfo[0]);
			conn = DriverManager.getConnection(mcDBInfo[1]);

			// 从中心表获取数据
			String sql = "select fdbip,fdbport,fdbinstance,fdbuser,fdbpassword,fdbtype from t_mc_datacenter where ftenantId=? and "
					+ "(froutekey in ('','basedata'))";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, tenantid);
			rs = stmt.executeQuery();

			while (rs.next()) {
				String[] dbInfo = new String[2];
				String user = rs.getString("fdbuser");// 用户名
				String password = rs.getString("fdbpassword");
				password = Encrypters.decode(password);
				int dbtype = rs.getInt("fdbtype");// 数据库类型。0:Oracle,1:Postgres,2：Mysql
				String ip = rs.getString("fdbip");
				String port = rs.getString("fdbport");
				String instance = rs.getString("fdbinstance");
				if (dbtype == 0) {
					dbInfo[0] = "oracle.jdbc.driver.OracleDriver";
					dbInfo[1] = "jdbc:oracle:thin:" + user + "/" + password + "@" + ip + ":" + port + ":" + instance;
				} else if (dbtype == 2) {
					dbInfo[0] = "com.mysql.cj.jdbc.Driver";
					dbInfo[1] = "jdbc:mysql://" + ip + ":" + port + "/" + instance + "?user=" + user + "&password="
							+ password;
				} else {
					dbInfo[0] = "org.postgresql.Driver";
					dbInfo[1] = "jdbc:postgresql://" + ip + ":" + port + "/" + instance + "?user=" + user + "&password="
							+ password;
				}
				// Returning from inside try still runs finally, so the connection is closed before
				// the caller gets the array.
				return dbInfo;
			}
		} catch (Exception e) {
			logger.error("Can't connect MC", e);
			throw new KDException(e, BosErrorCode.configNotFound,
					"无法获取租户数据库连接:" + tenantid);
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
		// Reached only when the query returned no row.
		return new String[0];
	}

	/**
	 * Reads the SSO settings of the account's tenant from t_mc_tenants, keyed by tenant id, and
	 * returns null when no row matches. Unlike the other lookups, it loads the driver with
	 * Class.forName and opens the connection through DriverManager itself.
	 */
	@Override
	public LptaParameter getLptaParameter(Account currentCenter) {
		LptaParameter para = null;
		String[] mcDBInfo = getMCMainDBInfo();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Class.forName(mcDBInfo[0]);
			conn = DriverManager.getConnection(mcDBInfo[1]);
			String sql = "select FExpiration, FSecret, FIsLMBCSEncode from t_mc_tenants where ftenantid = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, currentCenter.getTenantId());
			rs = stmt.executeQuery();
			if (rs.next()) {
				para = new LptaParameter(currentCenter.getTenantId(), rs.getString("FSecret"),
						rs.getString("FExpiration"), rs.getString("FIsLMBCSEncode"));
			}
		} catch (Exception e) {
			logger.error("Can't connect MC", e);
			throw new KDException(e, BosErrorCode.configNotFound, "获取租户SSO信息错误。");
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
		return para;
	}

	/**
	 * Lists the data centers of the tenant whose t_mc_tenants.FNumber equals tenantNo, and stamps
	 * tenantNo itself as each Account's tenant id. The join yields one row per t_mc_datacenter
	 * row, so a data center with several routes arrives several times before the contains check.
	 * An unknown number gives an empty list, not null.
	 */
	@Override
	public List<Account> getAllAccounts(String tenantNo) {
		List<Account> returnList = new ArrayList<Account>();
		String[] mcDBInfo = getMCMainDBInfo();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(mcDBInfo[0], mcDBInfo[1]);
			// The account name comes from te.fname on the tenant row, while the id, number and
			// default flag come from the data center row.
			String sql = "select t.fid, te.fname ,t.FNumber,t.FDefault,t.FDbIP,t.FDbPassword,t.FDbPort,t.FDbType,t.FDbUser from t_mc_datacenter t,t_mc_tenants te where t.FTenantID=te.Fid and te.FNumber=?  ";
			stmt = conn.prepareStatement(sql);

			stmt.setString(1, tenantNo);
			rs = stmt.executeQuery();

			while (rs.next()) {
				Account center = new Account();
				center.setTenantId(tenantNo);
				center.setAccountId(rs.getString("fid"));
				center.setAccountName(rs.getString("fname"));
				center.setAccountNumber(rs.getString("FNumber"));
				// Only the text "1", in any case, marks the default; NULL or any other value
				// leaves it false.
				if ("1".equalsIgnoreCase(rs.getString("FDefault"))) {
					center.setDefault(true);
				} else {
					center.setDefault(false);
				}
				// One row per database instance: each account is listed once.
				if (!returnList.contains(center)) {
					returnList.add(center);
				}
			}
			// Instances are loaded in a second pass, once per distinct account. This pass reuses
			// the connection, which stays open until finally.
			for (Account center : returnList) {
				center.setDBInstanceList(getDBInstances(conn, center.getAccountId()));
			}
		} catch (Exception e) {
			logger.error("Can't connect MC", e);
			throw new KDException(e, BosErrorCode.configNotFound,
					"获取数据中心信息错误。");
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
		return returnList;
	}

	/**
	 * Looks up one data center by its fid and returns it with its database instances, or null when
	 * no row matches. tenantId is copied onto the result as given and is not checked against the
	 * row.
	 */
	@Override
	public Account getSingleAccount(String accountId, String tenantId) {
		Account account = null;
		String[] mcDBInfo = getMCMainDBInfo();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(mcDBInfo[0], mcDBInfo[1]);
			String sql = "select t.fid, te.fname ,t.FNumber,t.FDefault,t.FDbIP,t.FDbPassword,t.FDbPort,t.FDbType,t.FDbUser from t_mc_datacenter t,t_mc_tenants te where t.FTenantID=te.Fid and t.FID=? ";
			stmt = conn.prepareStatement(sql);

			stmt.setString(1, accountId);
			rs = stmt.executeQuery();

			while (rs.next()) {
				account = new Account();
				account.setAccountId(rs.getString("fid"));
				account.setAccountName(rs.getString("fname"));
				account.setAccountNumber(rs.getString("FNumber"));
				if ("1".equalsIgnoreCase(rs.getString("FDefault"))) {
					account.setDefault(true);
				} else {
					account.setDefault(false);
				}
				account.setTenantId(tenantId);
				// Instances are fetched with the caller's accountId rather than the row's fid,
				// over the still-open connection.
				account.setDBInstanceList(getDBInstances(conn, accountId));
				return account;
			}

		} catch (Exception e) {
			logger.error("Can't connect MC", e);
			throw new KDException(e, BosErrorCode.configNotFound,
					"获取数据中心信息错误。");
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}

		return account;
	}

	/**
	 * The database instances of a data center: its t_mc_datacenter rows, one per route and
	 * read-only copy. Passwords are stored encoded.
	 */
	private List<DBInstance> getDBInstances(Connection conn, String accountId) throws Exception {
		List<DBInstance> list = new ArrayList<DBInstance>();
		String sql = "select froutekey,freadonly,floadfactor,fdbinstance,fdbip,fdbport,fdbuser,fdbpassword,fdbtype from t_mc_datacenter where fid=?";
		// try-with-resources closes only the statement and result set; the connection stays open
		// because the caller owns and closes it.
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, accountId);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					DBInstance instance = new DBInstance();
					instance.setRouteKey(rs.getString("froutekey"));
					instance.setReadOnly(rs.getString("freadonly"));
					instance.setLoadFactor(rs.getInt("floadfactor"));
					instance.setDBInsatnce(rs.getString("fdbinstance"));
					instance.setDbip(rs.getString("fdbip"));
					instance.setDbport(rs.getString("fdbport"));
					instance.setDbuser(rs.getString("fdbuser"));
					instance.setDbpassword(Encrypters.decode(rs.getString("fdbpassword")));
					instance.setDbtype(rs.getString("fdbtype"));
					list.add(instance);
				}
			}
		}
		return list;
	}

	/**
	 * Reads every row of t_mc_tenants with no filter, and returns an empty list when the table is
	 * empty.
	 */
	@Override
	public List<TenantInfo> getWholeTenantsByCurrentEnv() {
		List<TenantInfo> list = new ArrayList<>();
		String[] mcDBInfo = getMCMainDBInfo();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(mcDBInfo[0], mcDBInfo[1]);
			// the tenants by number, as the accounts name them
			stmt = conn.prepareStatement("select fnumber, fname from t_mc_tenants");
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new TenantInfo(rs.getString("fnumber"), rs.getString("fname")));
			}
		} catch (Exception e) {
			logger.error("Can't connect MC", e);
			throw new KDException(e, BosErrorCode.configNotFound, "获取租户信息错误。");
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
		return list;
	}

	/**
	 * This implementation returns null rather than an empty list, so callers must check for null.
	 */
	@Override
	public List<TripInfo> getTripInfo(String outsystemflag) {
		return null;
	}

	/**
	 * Both arguments must be non-empty, or a plain Exception is thrown before any call. A String
	 * reply is taken as no data and yields null; any other reply is cast to a map and converted by
	 * MCApiUtil.getWebClientFiles.
	 */
	@Override
	public WebClientFiles getWebClientFiles(String tenantId, String keys) throws Exception {
		if (StringUtils.isEmpty(tenantId)) {
			throw new Exception("参数错误,检测到tenantId为空");
		}
		if (StringUtils.isEmpty(keys)) {
			throw new Exception("参数错误,检测到keys为空");
		}
		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put("tenantid", tenantId);
		map.put("keys", keys);

		Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETWEBCLIENTFILESSERVICE, true, null, map);
		if (obj instanceof String) {
			return null;
		}
		Map<String, Object> centerMap = (Map<String, Object>) obj;
		return MCApiUtil.getWebClientFiles(centerMap);
	}

	/**
	 * A null argument does nothing. Otherwise the tenant, keys, isv, dcid, account id and
	 * converted files go to the save path, and the reply is discarded.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setWebClientFiles(WebClientFiles webClientFiles) throws Exception {
		if (webClientFiles != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("tenantid", webClientFiles.getTenantId());
			map.put("keys", webClientFiles.getKeys());
			map.put("isv", webClientFiles.getIsv());
			map.put("dcid", webClientFiles.getDcid());
			map.put("accountId", webClientFiles.getAccountId());

			map.put("files", getFilesMap(webClientFiles.getFiles()));
			MCApiUtil.getMCAPIInfo(MC_API_WEBCLIENTFILESSAVESERVICE, true, null, map);
		}

	}

	/**
	 * 参数转换
	 */
	private Object getFilesMap(List<File> files) {
		// A null file list still yields an empty list, so the payload always carries a files
		// entry.
		List<Map<String, Object>> fileMaps = new ArrayList<Map<String, Object>>();
		if (files != null) {
			for (File file : files) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("destpath", file.getDestPath());
				map.put("fileserverpath", file.getFileServerPath());
				map.put("name", file.getName());
				map.put("servertype", file.getServerType());
				map.put("needupdate", file.isNeedUpdate());
				fileMaps.add(map);
			}
		}
		return fileMaps;
	}

	/**
	 * All three arguments must be non-empty, or a plain Exception is thrown before any call; the
	 * reply is ignored.
	 */
	@Override
	public void setMCData(String DCID, String key, String value) throws Exception {

		if (StringUtils.isEmpty(DCID)) {
			throw new Exception("参数错误,检测到DCID为空");
		}
		if (StringUtils.isEmpty(key)) {
			throw new Exception("参数错误,检测到key为空");
		}
		if (StringUtils.isEmpty(value)) {
			throw new Exception("参数错误,检测到value为空");
		}

		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put("DCID", DCID);
		map.put("key", key);
		map.put("value", value);

		MCApiUtil.getMCAPIInfo(MC_API_SET_MC_DATA, true, null, map);

	}

	@Override
	public String getMCData(String DCID, String key) throws Exception {
		String returnValue = null;
		if (StringUtils.isEmpty(DCID)) {
			throw new Exception("参数错误,检测到DCID为空");
		}
		if (StringUtils.isEmpty(key)) {
			throw new Exception("参数错误,检测到key为空");
		}
		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put("DCID", DCID);
		map.put("key", key);
		try {
			// A null reply gives null; any other reply is returned through toString.
			Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
			if (obj != null) {
				returnValue = obj.toString();
			}
		} catch (KDException e) {
			// 错误码626时不抛出，返回null
			if (!"626".equals(e.getErrorCode().getCode())) {
				throw e;
			}
		}
		return returnValue;

	}

}
