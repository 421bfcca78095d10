/*
 * Loads a tenant's enabled third-party apps from the tenant's own database. Each app's name comes
 * from the localized row that matches the requested locale. getAll3rdApps gets connection
 * properties from the account, opens a connection and runs one parameterized join. It maps each
 * row to an Open3rdapps holding the number, name, system password and white list. Every failure is
 * logged and rethrown as a KDException, and the result set, statement and connection are released
 * in the finally block whatever the outcome.
 */
package kd.bos.login.thirdapps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.ExceptionUtils;

public class AppsService {
	private static Log logger = LogFactory.getLog(AppsService.class);

	public static List<Open3rdapps> getAll3rdApps(Account currentCenter,
			String language) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Properties dataBaseProperties = AccountUtils
				.getTenantDBInfo(currentCenter);

		// With no connection properties no query can run, so the method fails with configNotFound
		// before any connection is opened.
		if (dataBaseProperties == null) {
			logger.error("无法获取租户数据库连接!");
			throw new KDException(BosErrorCode.configNotFound, new Object[] { "无法获取租户数据库连接!" });
		}
		List<Open3rdapps> returnList = new ArrayList<Open3rdapps>();
		try {
			conn = MCDBUtil.getConnection(dataBaseProperties);

			String sql = "";
			int index = 1;
			int numbers = 2;

			sql = "select t.fnumber,l.fname ,t.fstatus,t.fcreatorid,t.fmodifierid,t.fenable,t.fcreatetime,t.fmodifytime,t.fmasterid,t.fsyspwd,t.flastenabletime,t.flaststoptime,t.fpublickey,t.fwhitelist  from t_open_3rdapps t, t_open_3rdapps_l l where t.fid=l.fid and t.fenable=1 and l.FLocaleID=?";

			pstmt = conn.prepareStatement(sql);
			// Binds the locale to the only placeholder; an app without a name row for that locale
			// drops out of the join, so an unmatched language gives an empty list rather than an
			// error.
			pstmt.setString(index++, language);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				Open3rdapps apps = new Open3rdapps();
				// The query already keeps only rows with fenable=1, so each mapped app is marked
				// enabled; the other selected columns are not copied into the object.
				apps.setEnable(true);
				apps.setNumber(rs.getString("fnumber"));
				apps.setSyspwd(rs.getString("fsyspwd"));
				apps.setWhiteList(rs.getString("fwhitelist"));
				apps.setName(rs.getString("fname"));
				returnList.add(apps);
			}
		} catch (ClassNotFoundException e) {
			// A driver that cannot be loaded gets its own error code; SQL failures and any other
			// exception share the sQLConnection code with the stack trace appended after
			// LoginUtils.SPLIT_SIGN.
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		} catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { "数据库配置或表结构不正确，请联系系统管理员!"
							+ LoginUtils.SPLIT_SIGN
							+ ExceptionUtils
									.getExceptionStackTraceMessage(e) });
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { "数据库配置或表结构不正确，请联系系统管理员!"
							+ LoginUtils.SPLIT_SIGN
							+ ExceptionUtils
									.getExceptionStackTraceMessage(e) });
		} finally {
			// Runs on success and after each rethrow, so the three resources are handed to
			// SQLUtils.cleanup even when mapping a row fails.
			SQLUtils.cleanup(rs, pstmt, conn);
		}

		return returnList;
	}

}
