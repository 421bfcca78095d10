/*
 * Reads the enabled rows of t_mc_commonconf from the tenant's general business database into a
 * list of ConfObj. The account yields connection properties, MCDBUtil opens the connection, and
 * every row is copied field by field. Each failure is turned into a KDException, and the result
 * set, statement and connection are released in the finally block.
 */
package kd.bos.login.mc.service;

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
import kd.bos.login.mc.model.ConfObj;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.ExceptionUtils;

public class MCService {

	private static Log logger = LogFactory.getLog(MCService.class);

	public static List<ConfObj> getAllConfObjects(String tenantId, Account currentAccount) {
		List<ConfObj> returnList = new ArrayList<ConfObj>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// 获取租户一般业务库
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			// Without connection properties no connection can be built, so this fails early with
			// configNotFound instead of running the query.
			if(dataBaseProperties == null) {
				logger.error("无法获取租户数据库连接!");
				throw new KDException(BosErrorCode.configNotFound, new Object[] {"无法获取租户数据库连接!"});
			}
			conn = MCDBUtil.getConnection(dataBaseProperties);
			// Only rows with fenable='1' are read; there is no ORDER BY, so the list follows
			// whatever order the database returns.
			String sql = "select fid,fnumber,fvalue,fparent,fisleaf ,fmcused from t_mc_commonconf where fenable='1'";
			stmt = conn.prepareStatement(sql);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ConfObj confObj = new ConfObj();
				confObj.setId(rs.getString("fid"));
				confObj.setNumber(rs.getString("fnumber"));
				confObj.setValue(rs.getString("fvalue"));
				confObj.setParent(rs.getString("fparent"));
				// The flag columns are stored as strings and converted to booleans here.
				confObj.setIsleaf(StringUtils.getBooleanValue(rs.getString("fisleaf")));
				confObj.setMCUsed(StringUtils.getBooleanValue(rs.getString("fmcused")));
				returnList.add(confObj);
			}
		} catch(ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass, new Object[] {"无法加载DBDriver。"});
		}catch (SQLException e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e)});
        }catch (KDException e) {
            throw e;
        }catch (Exception e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally {
			// Runs on success and on every failure; any of the three may still be null if the
			// failure came before it was assigned.
			SQLUtils.cleanup(rs, stmt, conn);
		}
		// An empty table, or one with no enabled rows, gives an empty list rather than null.
		return returnList;
	}

}
