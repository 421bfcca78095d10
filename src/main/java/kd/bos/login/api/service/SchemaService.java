/*
 * Reads control schema data from a tenant database: detail rows of t_meta_ctlschemadetail joined
 * to t_meta_ctlschema by FID, or the schema header row itself. Each static method follows the same
 * steps: resolve the Account, get its database Properties, open a connection, run one
 * parameterized query, map rows into Detail or Schema objects, and release the result set,
 * statement and connection in finally. Errors become KDException, and a KDException already raised
 * passes through unchanged so its own error code survives.
 */
package kd.bos.login.api.service;

import java.sql.Blob;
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
import kd.bos.login.api.model.Detail;
import kd.bos.login.api.model.Schema;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.ExceptionUtils;

public class SchemaService {
	
	private static Log logger = LogFactory.getLog(SchemaService.class);
	
	/**
	 * Returns every detail row of the schema whose fschemaid matches, as an empty list rather than
	 * null when none match. The account is resolved from accountId together with tenantId, unlike
	 * the path-based methods which use accountId alone. With no ORDER BY, rows come in database
	 * order; FSeq is copied onto each Detail, and ffilecontent is read as a string.
	 */
	public static List<Detail> getAllDetails(String tenantId,String accountId,String schemeId)  {
		List<Detail> returnList=new ArrayList<Detail>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			Account currentAccount = AccountUtils.getCorrectAccount(accountId,
					tenantId);

			Properties dataBaseProperties = AccountUtils
					.getTenantDBInfo(currentAccount);
			// Without connection properties no connection can be opened, so this fails early with
			// configNotFound.
			if (dataBaseProperties == null) {
				logger.error("无法获取租户数据库连接!");
				throw new KDException(BosErrorCode.configNotFound,
						new Object[] { "无法获取租户数据库连接!" });
			}
			conn = MCDBUtil.getConnection(dataBaseProperties);
			String sql="select t.FID,t.FEntryId,t.FSeq,t.ffilecontent,t.ffilecontent_tag,t.ffiletype,t.ffilename,t.ffilefullpath from "
					+" t_meta_ctlschemadetail t,t_meta_ctlschema s where t.fid=s.fid and fschemaid=?";
			stmt = conn.prepareStatement(sql);

			// Parameters are bound with a running index, so their order must match the
			// placeholders in the SQL.
			int index = 1;
			stmt.setString(index++, schemeId);

			rs = stmt.executeQuery();
			
			
			while (rs.next()) {
				Detail detail=new Detail();
				detail.setEntryId(rs.getString("FEntryId"));
				detail.setSeq(rs.getInt("FSeq"));
				detail.setFileContent(rs.getString("ffilecontent"));
				detail.setFileName(rs.getString("ffilename"));
				detail.setFileType(rs.getString("ffiletype"));
				detail.setfID(rs.getString("FID"));
				detail.setFileFullPath(rs.getString("ffilefullpath"));
				returnList.add(detail);
			}
		}catch(KDException e){
			throw e;
		}catch(ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { "数据库配置或表结构不正确，请联系系统管理员!"
							+ LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}catch(Exception e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { "数据库配置或表结构不正确，请联系系统管理员!"
							+ LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}finally{
			// Runs on success and on every failure path, so the connection is released even when
			// an exception is rethrown.
			SQLUtils.cleanup(rs,stmt,conn);
		}
		return returnList;
	}
	
	/**
	 * Same query as getAllDetails narrowed to one FEntryId; returns null when no row matches, and
	 * only the first row when several do.
	 */
	public static Detail getDetailByID(String tenantId,String accountId,String schemeId,String entryId) {
		Detail detail=null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			Account currentAccount = AccountUtils.getCorrectAccount(accountId,
					tenantId);

			Properties dataBaseProperties = AccountUtils
					.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				logger.error("无法获取租户数据库连接!");
				throw new KDException(BosErrorCode.configNotFound,
						new Object[] { "无法获取租户数据库连接!" });
			}
			conn = MCDBUtil.getConnection(dataBaseProperties);
			String sql="select t.FID,t.FEntryId,t.FSeq,t.ffilecontent,t.ffilecontent_tag,t.ffiletype,t.ffilename,t.ffilefullpath from "
					+" t_meta_ctlschemadetail t,t_meta_ctlschema s where t.fid=s.fid and fschemaid=? and t.FEntryId=?";
			stmt = conn.prepareStatement(sql);

			int index = 1;
			stmt.setString(index++, schemeId);
			stmt.setString(index++, entryId);
			rs = stmt.executeQuery();
			
			
			if (rs.next()) {
				detail=new Detail();
				detail.setEntryId(rs.getString("FEntryId"));
				detail.setSeq(rs.getInt("FSeq"));
				detail.setFileContent(rs.getString("ffilecontent"));
				detail.setFileName(rs.getString("ffilename"));
				detail.setFileType(rs.getString("ffiletype"));
				detail.setfID(rs.getString("FID"));
				detail.setFileFullPath(rs.getString("ffilefullpath"));
			}
		}catch(KDException e){
			throw e;
		}catch(ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { "数据库配置或表结构不正确，请联系系统管理员!"
							+ LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}catch(Exception e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { "数据库配置或表结构不正确，请联系系统管理员!"
							+ LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}finally{
			SQLUtils.cleanup(rs,stmt,conn);
		}
		return detail;
	}
	
	/**
	 * Finds a detail by ffilefullpath within a schema, with templateId filling the fschemaid
	 * placeholder and the account resolved from accountId alone. Unlike the other detail readers,
	 * it loads ffilecontent as a Blob into fileBinary and leaves fileContent unset; it returns
	 * null when no row matches.
	 */
	public static Detail getDetailByPath(String accountId,String templateId,String fullPath) {
		Detail detail=null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			Account currentAccount = AccountUtils.getAccountById(accountId);

			Properties dataBaseProperties = AccountUtils
					.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				logger.error("无法获取租户数据库连接!");
				throw new KDException(BosErrorCode.configNotFound,
						new Object[] { "无法获取租户数据库连接!" });
			}
			conn = MCDBUtil.getConnection(dataBaseProperties);
			String sql="select t.FID,t.FEntryId,t.FSeq,t.ffilecontent,t.ffilecontent_tag,t.ffiletype,t.ffilename,t.ffilefullpath from "
					+" t_meta_ctlschemadetail t,t_meta_ctlschema s where t.fid=s.fid and fschemaid=? and "
					+" t.ffilefullpath=? ";
			stmt = conn.prepareStatement(sql);

			int index = 1;
			stmt.setString(index++, templateId);
			stmt.setString(index++, fullPath);
			rs = stmt.executeQuery();
			
			
			if (rs.next()) {
				detail=new Detail();
				detail.setEntryId(rs.getString("FEntryId"));
				detail.setSeq(rs.getInt("FSeq"));
				Blob content=rs.getBlob("ffilecontent");
				if (content!=null) {
					// Blob positions start at 1, so this reads the whole content; the length is
					// narrowed to int first.
					detail.setFileBinary(content.getBytes(1, (int) content.length()));
				}
				detail.setFileName(rs.getString("ffilename"));
				detail.setFileType(rs.getString("ffiletype"));
				detail.setfID(rs.getString("FID"));
				detail.setFileFullPath(rs.getString("ffilefullpath"));
			}
		}catch(KDException e){
			throw e;
		}catch(ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { "数据库配置或表结构不正确，请联系系统管理员!"
							+ LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}catch(Exception e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { "数据库配置或表结构不正确，请联系系统管理员!"
							+ LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}finally{
			SQLUtils.cleanup(rs,stmt,conn);
		}
		return detail;
	} 
	
	/**
	 * Reads only the schema header row (schema id, version, FID, preview image field) for
	 * templateId from t_meta_ctlschema, with no detail join; returns null when the schema does not
	 * exist.
	 */
	public static Schema getPKIByPath(String accountId,String templateId) {
		Schema schema=null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			Account currentAccount = AccountUtils.getAccountById(accountId);

			Properties dataBaseProperties = AccountUtils
					.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				logger.error("无法获取租户数据库连接!");
				throw new KDException(BosErrorCode.configNotFound,
						new Object[] { "无法获取租户数据库连接!" });
			}
			conn = MCDBUtil.getConnection(dataBaseProperties);
			String sql="select fid,fschemaid,fversion,fpreviewimg from t_meta_ctlschema where fschemaid=?";
			
			stmt = conn.prepareStatement(sql);

			int index = 1;
			stmt.setString(index++, templateId);
			rs = stmt.executeQuery();
			
			
			if (rs.next()) {
				schema=new Schema();
				schema.setSchemaId(rs.getString("fschemaid"));
				schema.setVersion(rs.getString("fversion"));
				schema.setfID(rs.getString("FID"));
				schema.setPictureField(rs.getString("fpreviewimg"));
			}
		}catch(KDException e){
			throw e;
		}catch(ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { "数据库配置或表结构不正确，请联系系统管理员!"
							+ LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}catch(Exception e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection,
					new Object[] { "数据库配置或表结构不正确，请联系系统管理员!"
							+ LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}finally{
			// Same cleanup as the other methods; the Schema is returned only after these resources
			// are released.
			SQLUtils.cleanup(rs,stmt,conn);
		}
		return schema;
	} 

	
}
