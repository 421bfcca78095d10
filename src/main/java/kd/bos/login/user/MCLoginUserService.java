/*
 * Looks up users in the tenant table t_mc_user by user number, either to check a password or to
 * read basic profile fields. Both methods get the tenant's connection properties from the Account,
 * open a connection and run one parameterised query. They read at most the first matching row and
 * pass the resources to cleanup in finally. Driver, SQL and other failures are logged and rethrown
 * as KDException with an error code, so callers get either a map or an exception.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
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
import kd.bos.util.PasswordEncryptUtil;

public class MCLoginUserService {
	private static Log logger = LogFactory.getLog(MCLoginUserService.class);

	/**
	 * The success entry is "1" only when an enabled row with this number exists and its stored
	 * password authenticates against the given one. In that case the uid entry is filled from the
	 * fid column.
	 */
	public static Map<String,String> proveErpUserPassword(Account currentAccount, String userNo, String password) {
		Map<String, String> mpResult = new HashMap<String, String>();
		// Preset to "0" so that a missing user, a disabled user and a wrong password all return
		// the same map, which holds no other keys.
		mpResult.put(UserKey.KEY_USER_SUCCESS, "0");
		// create connection
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String encreptPasswod = password;

		try {
			logger.info("@开始用户与租户的对应关系验证。");
			// A null result is turned into a configNotFound KDException.
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				logger.error(ErrorMessage.DB_GET_ERROR);
				throw new KDException(BosErrorCode.configNotFound, ErrorMessage.DB_GET_ERROR);
			} else {
				conn = MCDBUtil.getConnection(dataBaseProperties);
				// Only rows with fenable '1' match, so disabled users fail in the same way as
				// unknown ones.
				String sql = "select * from t_mc_user where FNumber=?  and fenable='1'";

				stmt = conn.prepareStatement(sql);
				int index = 1;
				stmt.setString(index++, userNo);
				rs = stmt.executeQuery();
				// Only the first row is read; any further rows with the same number are ignored.
				if (rs.next()) {
					String dbPassword = rs.getString("fpassword");
					// The stored value is passed first and the plain input second; a mismatch
					// leaves the map unchanged.
					if (PasswordEncryptUtil.authenticate(dbPassword, password)) {
						mpResult.put(UserKey.KEY_USER_PHONE, rs.getString("FPhone"));
						mpResult.put(UserKey.KEY_USER_TRUENAME, rs.getString("fTrueName"));
						mpResult.put(UserKey.KEY_USER_UID, rs.getString("fid"));
						mpResult.put(UserKey.KEY_USER_SUCCESS, "1");
					}

				}
				logger.info("@完成租户与用户的数据库记录构造。");
			}
		} catch (ClassNotFoundException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, ErrorMessage.DB_DRIVER_ERROR);
		} catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorMessage.DB_INTRA_ERROR + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e));
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorMessage.DB_INTRA_ERROR + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e));
		} finally {
			// Runs on success and on every thrown path, so all three resources are handed to
			// cleanup whether or not the query worked.
			SQLUtils.cleanup(rs, stmt, conn);
		}

		return mpResult;
		
	}
	
	/**
	 * 根据登录用户找到用户相关的信息
	 * @param currentAccount
	 * @param userNo
	 * @return
	 */
	public static Map<String,String> getUserInfo(Account currentAccount, String userNo) {
		// Stays null unless a row is found, so callers must check for null; a found user yields
		// name, id and success "1".
		Map<String, String> mpResult = null;
		// create connection
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			logger.info("@开始用户与租户的对应关系验证。");
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				logger.error(ErrorMessage.DB_GET_ERROR);
				throw new KDException(BosErrorCode.configNotFound, ErrorMessage.DB_GET_ERROR);
			} else {
				conn = MCDBUtil.getConnection(dataBaseProperties);
				// Unlike the password check, this query has no fenable filter, so disabled users
				// are found too.
				String sql = "select * from t_mc_user where FNumber=? ";

				stmt = conn.prepareStatement(sql);
				int index = 1;
				stmt.setString(index++, userNo);
				rs = stmt.executeQuery();
				if (rs.next()) {
					mpResult = new HashMap<String, String>();
					mpResult.put(UserKey.KEY_USER_TRUENAME, rs.getString("fTrueName"));
					mpResult.put(UserKey.KEY_USER_ID, rs.getString("fid"));					
					mpResult.put(UserKey.KEY_USER_SUCCESS, "1");									
				}
				logger.info("@完成租户与用户的数据库记录构造。");
			}
		} catch (ClassNotFoundException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, ErrorMessage.DB_DRIVER_ERROR);
		} catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorMessage.DB_INTRA_ERROR + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e));
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					ErrorMessage.DB_INTRA_ERROR + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e));
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}

		return mpResult;
		
	}
}
