/*
 * Finds login users in a tenant's own database over plain JDBC and checks their passwords. Each
 * public method first gets the tenant's connection Properties from AccountUtils, either from an
 * Account or from tenant and account ids, and opens a connection with MCDBUtil. It then runs one
 * parameterized query against t_sec_user and its joined tables, copies only the first matching row
 * into a String map, and passes result set, statement and connection to SQLUtils.cleanup in
 * finally. The phone, email, user id, user name and number lookups then run a second query on the
 * same open connection, which can replace the zh_CN display name with one in the requested
 * language. Every map-returning method except the phone lookup seeds "success" as "0" and sets it
 * to "1" on a hit. Failures become KDException: ClassNotFoundException maps to
 * cannotLoadBeanClass, and other errors map to sQLConnection with the stack trace appended after
 * LoginUtils.SPLIT_SIGN.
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
import kd.bos.util.EncryptUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

/** 
 *提供登录逻辑中关于用户相关的功能服务
 */
public class LoginUserService {
    /**
     * Single static logger shared by every method. Each catch block logs the exception here before
     * wrapping it, so the cause is recorded even if a caller later discards the KDException.
     */
    private static Log logger = LogFactory.getLog(LoginUserService.class);
    

	/**得到用户与租户关系 
	 * @param userNum 用户名
	 * @param language 本地语言
	 * */
	@SuppressWarnings("finally")
    public static Map<String, String> getErpUserInfoByPhone(Account currentCenter,String userNum,String language){
		// currentCenter is dereferenced here, before the try block, so a null Account raises a
		// NullPointerException that is not wrapped in a KDException.
		logger.info("@开始取数,租户id=" + currentCenter.getTenantId()
				+ ",accountId=" + currentCenter.getAccountId());
		// Resolves the JDBC settings (driver, url and so on) for this tenant's data center; the
		// same Properties later feed MCDBUtil.getConnection.
		Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentCenter);
		// This check sits outside the try block, so its KDException reaches the caller directly;
		// the method needs no KDException catch, unlike the overloads that check inside try.
		if(dataBaseProperties == null) {
		    logger.error("无法获取租户数据库连接!");
		    throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
		}
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Unlike the other lookups, this map starts empty. A miss returns an empty map with no
        // "success" key, so callers must detect a hit by the presence of keys such as fid.
        Map<String, String> mapUser = new HashMap<String, String>();
        try {
            conn = MCDBUtil.getConnection(dataBaseProperties);
            String sql = "";
            int index = 1;
            int numbers = 2;
            // The default query matches the phone column and excludes the administrator number.
            // The inner join on t_sec_user_l limited to zh_CN means a user without a zh_CN
            // localized row is never found. The left joins keep users with no position,
            // default-org or t_sec_user_u row; a missing t3 row yields null fisactived and
            // fisregisted.
            sql = "select t1.fphone,t1.feid,t1.fuid,t1.fid,t2.ftruename ftruename,t1.fopenid,fusertype userType, t3.fisactived,t3.fisregisted, "
                    + "CASE WHEN pos.fdptid is null then 0 else pos.fdptid end as fdptid," 
                    + "udo.forgid forgid " 
                    + " from t_sec_user t1 "
                    + " inner join  t_sec_user_l t2 on t1.fid=t2.fid "
                    + " left join t_sec_userposition pos on t1.fid=pos.fid "
                    + " left join t_bas_userdefaultorg udo on t1.fid = udo.fuserid "
                    + " left join t_sec_user_u t3  on t1.fid = t3.fid "
                    + " where ((t1.fphone=? and t1.fnumber!='administrator')    ) "
                    + "  and t2.FLOCALEID='zh_CN' ";
            // Only the exact string administrator switches to matching by fnumber instead of
            // fphone. For example, userNum "administrator" binds to "t1.fnumber=?", while any
            // other value is compared with fphone and can never return the administrator row.
            if ("administrator".equals(userNum)) {
                sql = "select t1.fphone,t1.feid,t1.fuid,t1.fid,t2.ftruename ftruename,t1.fopenid,fusertype userType," 
                        + "t3.fisactived,t3.fisregisted ," 
                        + "CASE WHEN pos.fdptid is null then 0 else pos.fdptid end as fdptid," 
                        + "udo.forgid forgid " 
                        + " from t_sec_user t1 " 
                        + " inner join  t_sec_user_l t2 on t1.fid=t2.fid "
                        + " left join t_sec_userposition pos on t1.fid=pos.fid " 
                        +" left join t_bas_userdefaultorg udo on t1.fid = udo.fuserid "
                        + " left join t_sec_user_u t3  on t1.fid = t3.fid "
                        + " where ( t1.fnumber=? )   "
                        + "and t2.FLOCALEID='zh_CN' ";
                // Both SQL variants contain exactly one placeholder.
                numbers = 1;
            }
            pstmt = conn.prepareStatement(sql);
            // index starts at 1 and is bound once, matching the single placeholder in either SQL
            // text.
            pstmt.setString(index++, userNum);
            rs = pstmt.executeQuery();
            // Only the first row is read. The left joins to positions and default orgs can produce
            // several rows for one user, and with no ORDER BY the database decides which row comes
            // first.
            if (rs.next()) {
                // Several values are stored under two keys, for callers that read either name: fid
                // and userid, ftruename and username, fopenid and useropenid.
                mapUser.put("fphone", rs.getString("fphone"));
                mapUser.put("eid", rs.getString("feid"));
                mapUser.put("userid", rs.getString("fid"));
                mapUser.put("username", rs.getString("ftruename"));
                mapUser.put("useropenid", rs.getString("fopenid"));
                mapUser.put("forgid", rs.getString("fdptid"));
                mapUser.put("fopenid", rs.getString("fopenid"));
                mapUser.put("fid", rs.getString("fid"));
                mapUser.put("ftruename", rs.getString("ftruename"));
                mapUser.put("fuid", rs.getString("fuid"));
                // 用户类型
                mapUser.put("userType", rs.getString("userType"));
                // 默认组织
                String defaultOrgId = rs.getString("forgid");
                // A non-empty default org wins over the position department. For example, with
                // fdptid 55 and no default-org row, forgid stays "55"; with no position row and
                // default org 100, it goes "0" then "100".
                if(StringUtils.isNotEmpty(defaultOrgId)){
                    mapUser.put("forgid", defaultOrgId);
                }
                // fisactived 用户禁用信息 fisregisted 用户未激活信息
                mapUser.put("fisactived", rs.getString("fisactived"));
                mapUser.put("fisregisted", rs.getString("fisregisted"));
                
                // Runs while conn is still open, since the finally block below releases it. A null
                // result, such as no row for the language or an empty language, leaves the zh_CN
                // name from the main query in place.
                String trueName = getTrueNameByFIDAndLanguage(conn, mapUser.get("fid"), language);
                if(trueName != null){
                    mapUser.put("ftruename", trueName);
                }
                
            }
        }catch(ClassNotFoundException e){
            // ClassNotFoundException can arise while MCDBUtil.getConnection prepares the driver
            // named in the tenant Properties; it is reported as a driver-loading error rather than
            // a SQL one.
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
            // The user-facing message and the stack trace are joined with LoginUtils.SPLIT_SIGN so
            // that a consumer can split the text back into message and detail.
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (Exception e) {
            // Any other failure, including runtime exceptions from the result copy, is reported
            // with the same sQLConnection code and message as an SQLException.
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            // Runs on every exit path, including a thrown KDException; rs, pstmt and conn may
            // still be null here if the failure came before they were assigned.
            SQLUtils.cleanup(rs, pstmt, conn);
        }
		return mapUser;
	}
	/**得到用户与租户关系 
	 * @param tenantId 租户id
	 * @param accountId 数据中心id
	 * @param yzjUid 使用云之家id查询云联id
	 * */
	@SuppressWarnings("finally")
    public static Map<String, String> getErpUserInfoByPirviateCloudopenId(String tenantId, String accountId, String yzjUid) {
	    // The org filter is read from the system property on each call, so a change to it applies
	    // to the next lookup without a restart of this class.
	    String orgFilter = System.getProperty("login.orgfilter");
		Map<String,String> mpResult=new HashMap<String, String>();
		// success is seeded before any database work, so a miss, or a user removed by the org
		// filter, returns a map holding only success "0".
		mpResult.put("success", "0");
		Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        logger.info("@开始取数,租户id="+tenantId+",沙箱="+accountId);
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            // The account is resolved inside the try block. A KDException raised here, or by the
            // null check below, is rethrown unchanged by the KDException catch instead of being
            // rewrapped by the generic Exception catch.
            Account currentAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            StringBuilder sbSQl = new StringBuilder();
            // This query selects no fisactived or fisregisted columns and no phone, so the map
            // from this method never carries those keys.
            sbSQl.append(" select t1.feid,t1.fuid,t1.fid,t1.fopenid,t1_L.ftruename,t1.fusertype userType,CASE WHEN pos.fdptid is null then 0 else pos.fdptid end as fdptid,udo.forgid forgid ");
            sbSQl.append(" from t_sec_user t1 ");
            // The zh_CN restriction is part of the join condition. A user whose only localized
            // rows are in other locales produces no row at all.
            sbSQl.append(" inner join t_sec_user_l t1_L on t1.fid=t1_L.fid and t1_L.flocaleid='zh_CN' ");
            sbSQl.append(" left join t_sec_userposition pos on t1.fid=pos.fid ");
            sbSQl.append(" left join t_bas_userdefaultorg udo on t1.fid = udo.fuserid ");
            sbSQl.append(" where t1.fopenid=?  ");
            // The property text is placed verbatim inside the parentheses. For example, "101,102"
            // appends "and pos.fdptid not in (101,102)". Once the filter is set, users with no
            // position row are also dropped, because NULL NOT IN (...) is never true.
            if(!StringUtils.isEmpty(orgFilter)) sbSQl.append(String.format(" and pos.fdptid not in (%s) ", orgFilter));
            if(logger.isDebugEnabled()){
                logger.debug(String.format("LoginUserService中云之家用户的uid：%s.", yzjUid));
            }
            stmt = conn.prepareStatement(sbSQl.toString());
            // The argument named yzjUid is compared with the fopenid column, not with fuid.
            stmt.setString(1, yzjUid);
            rs = stmt.executeQuery();
            // Only the first row is used. No language lookup follows, so ftruename is always the
            // zh_CN name here.
            if (rs.next()) {
            	mpResult.put("fopenid", rs.getString("fopenid"));
				mpResult.put("fid", rs.getString("fid"));
				mpResult.put("feid", rs.getString("feid"));
				mpResult.put("fuid", rs.getString("fuid"));
				mpResult.put("ftruename", rs.getString("ftruename"));
				mpResult.put("forgid", rs.getString("fdptid"));
				// 用户类型
                mpResult.put("userType", rs.getString("userType"));
				// 默认组织
				String defaultOrgId = rs.getString("forgid");
				if(StringUtils.isNotEmpty(defaultOrgId)){
					mpResult.put("forgid", defaultOrgId);
				}
				// success becomes "1" only after every field has been copied, so an exception
				// during the copy leaves no partly filled map returned; the catch throws instead.
				mpResult.put("success", "1");
            } else {
                if(logger.isDebugEnabled()) logger.debug("YunzhijiaAction can not find user :" + (yzjUid));
            }
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
        	logger.error(e);
        	throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            // KDException is rethrown as is so that configNotFound keeps its own code instead of
            // being turned into sQLConnection by the next catch.
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
		return mpResult;
	}
	/**得到用户与租户关系 
	 * @param userEmail 用户邮箱
	 * @param language 本地信息
	 * */
	@SuppressWarnings("finally")
    public static Map<String, String> getErpUserInfoByEmail(Account currentAccount, String userEmail,String language){
	    // Shares the org-filter rule of the open id lookup: when login.orgfilter is set, users in
	    // the listed departments or without any position row are not returned.
	    String orgFilter = System.getProperty("login.orgfilter");
		Map<String,String> mpResult=new HashMap<String, String>();
		mpResult.put("success", "0");
		Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            StringBuilder sbSQl = new StringBuilder();
            // Adds fisactived and fisregisted through the left join on t_sec_user_u; they are null
            // when the user has no such row.
            sbSQl.append(" select t1.feid,t1.fuid,t1.fid,t1.fopenid,t1_L.ftruename,t1.fusertype userType,CASE WHEN pos.fdptid is null then 0 else pos.fdptid end as fdptid,udo.forgid forgid ,u.fisactived,u.fisregisted");
            sbSQl.append(" from t_sec_user t1 ");
            sbSQl.append(" inner join t_sec_user_l t1_L on t1.fid=t1_L.fid and t1_L.flocaleid='zh_CN' ");
            sbSQl.append(" left join t_sec_userposition pos on t1.fid=pos.fid ");
            sbSQl.append(" left join t_sec_user_u u on t1.fid=u.fid ");
            sbSQl.append(" left join t_bas_userdefaultorg udo on t1.fid = udo.fuserid ");
            // The email is bound as the single parameter and compared with femail by the
            // database's own equality, including its rules for letter case.
            sbSQl.append(" where t1.femail=?  ");
            if(!StringUtils.isEmpty(orgFilter)) sbSQl.append(String.format(" and pos.fdptid not in (%s) ", orgFilter));
            if(logger.isDebugEnabled()){
                logger.debug(String.format("LoginUserService中云之家用户的email：%s.", userEmail));
            }
            stmt = conn.prepareStatement(sbSQl.toString());
            int index = 1;
            // index goes from 1 to 2, but only position 1 exists in this SQL, so a second bind
            // would need a matching placeholder added to the query text.
            stmt.setString(index++, userEmail);
            rs = stmt.executeQuery();
            // With several joined rows per user, the first row picks the department and default
            // org; the order is not fixed because there is no ORDER BY.
            if (rs.next()) {
            	mpResult.put("fopenid", rs.getString("fopenid"));
				mpResult.put("fid", rs.getString("fid"));
				mpResult.put("feid", rs.getString("feid"));
				mpResult.put("fuid", rs.getString("fuid"));
				mpResult.put("ftruename", rs.getString("ftruename"));
				mpResult.put("forgid", rs.getString("fdptid"));
				// 用户类型
                mpResult.put("userType", rs.getString("userType"));
				// 默认组织
				String defaultOrgId = rs.getString("forgid");
				if(StringUtils.isNotEmpty(defaultOrgId)){
					mpResult.put("forgid", defaultOrgId);
				}
				mpResult.put("fisactived", rs.getString("fisactived"));
                mpResult.put("fisregisted", rs.getString("fisregisted"));
				mpResult.put("success", "1");
				
                // success is already "1" at this point. A failure in the language query still
                // throws a KDException from the helper, and this method passes it through
                // unchanged through the KDException catch.
                String trueName = getTrueNameByFIDAndLanguage(conn, mpResult.get("fid"), language);
                if(trueName != null){
                    mpResult.put("ftruename", trueName);
                }
            } else {
                // The not-found message is written only when debug logging is enabled, although it
                // uses the info level.
                if(logger.isDebugEnabled()) logger.info("LoginUserService can not find user :" + (userEmail));
            }
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
        	logger.error(e);
        	throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
		return mpResult;
	}
	
	   /**得到用户与租户关系 
     * @param userId 用户ID
     * @param language 本地信息
     * */
    @SuppressWarnings("finally")
    public static Map<String, String> getErpUserInfoByUserId(Account currentAccount, String userId,String language){
        // Same structure as the email lookup, but matches on the primary key t1.fid, so at most
        // one user row exists before the joins multiply it.
        String orgFilter = System.getProperty("login.orgfilter");
        Map<String,String> mpResult=new HashMap<String, String>();
        mpResult.put("success", "0");
        Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            StringBuilder sbSQl = new StringBuilder();
            sbSQl.append(" select t1.feid,t1.fuid,t1.fid,t1.fopenid,t1_L.ftruename,t1.fusertype userType,CASE WHEN pos.fdptid is null then 0 else pos.fdptid end as fdptid,udo.forgid forgid ,u.fisactived,u.fisregisted");
            sbSQl.append(" from t_sec_user t1 ");
            sbSQl.append(" inner join t_sec_user_l t1_L on t1.fid=t1_L.fid and t1_L.flocaleid='zh_CN' ");
            sbSQl.append(" left join t_sec_userposition pos on t1.fid=pos.fid ");
            sbSQl.append(" left join t_sec_user_u u on t1.fid=u.fid ");
            sbSQl.append(" left join t_bas_userdefaultorg udo on t1.fid = udo.fuserid ");
            // userId is bound with setString against the fid column; whatever the database does
            // with that comparison decides the match.
            sbSQl.append(" where t1.fid=?  ");
            // The org filter still applies to an id lookup, so a known id can come back with
            // success "0" when the user's department is in the filter list or the user has no
            // position.
            if(!StringUtils.isEmpty(orgFilter)) sbSQl.append(String.format(" and pos.fdptid not in (%s) ", orgFilter));
            if(logger.isDebugEnabled()){
                logger.debug(String.format("LoginUserService中云之家用户的email：%s.", userId));
            }
            stmt = conn.prepareStatement(sbSQl.toString());
            int index = 1;
            stmt.setString(index++, userId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                mpResult.put("fopenid", rs.getString("fopenid"));
                mpResult.put("fid", rs.getString("fid"));
                mpResult.put("feid", rs.getString("feid"));
                mpResult.put("fuid", rs.getString("fuid"));
                mpResult.put("ftruename", rs.getString("ftruename"));
                mpResult.put("forgid", rs.getString("fdptid"));
                // 用户类型
                mpResult.put("userType", rs.getString("userType"));
                // 默认组织
                String defaultOrgId = rs.getString("forgid");
                if(StringUtils.isNotEmpty(defaultOrgId)){
                    mpResult.put("forgid", defaultOrgId);
                }
                
                mpResult.put("fisactived", rs.getString("fisactived"));
                mpResult.put("fisregisted", rs.getString("fisregisted"));
                mpResult.put("success", "1");
                
                // mpResult's fid is the database value just read, so the language query runs
                // against the same user. A non-numeric fid makes the helper return null and skip
                // its query.
                String trueName = getTrueNameByFIDAndLanguage(conn, mpResult.get("fid"), language);
                if(trueName != null){
                    mpResult.put("ftruename", trueName);
                }
            } else {
                if(logger.isDebugEnabled()) logger.info("LoginUserService can not find user :" + (userId));
            }
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return mpResult;
    }
    
    
    /**
     * 根据FID和本地语言获取用户的名称
     * */
    private static String getTrueNameByFIDAndLanguage(Connection conn, String fid, String language){
        // Returns the user's name for the exact locale id given, or null. The connection belongs
        // to the caller, which keeps it open and releases it after this call.
        String trueName = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try{
            // Reads every localized row for the user; the locale match happens in Java in the loop
            // below rather than in SQL.
            String sql = "select  FTRUENAME,FLOCALEID from t_sec_user_l where fid=?";
            // Early exits return null without touching the database: a null connection, a fid that
            // StringUtils.isNumericString rejects, or an empty language.
            if(conn == null || !StringUtils.isNumericString(fid) || !StringUtils.isNotEmpty(language)){
                return trueName;
            }
            pstmt = conn.prepareStatement(sql);
            // fid is parsed to a long for the bind. A numeric string too large for a long makes
            // Long.valueOf throw, and the generic catch turns that into a sQLConnection
            // KDException.
            pstmt.setLong(1, Long.valueOf(fid));
            rs = pstmt.executeQuery();
            // Takes the first row whose FLOCALEID equals language exactly, with case counting. For
            // example, for "en_US" with rows zh_CN and en_US it returns the en_US name; for
            // "EN_us" or a locale with no row it returns null.
            while(rs.next()){
                if(language.equals(rs.getString("FLOCALEID"))){
                    trueName = rs.getString("FTRUENAME");
                    break;
                }
            }
        }catch (SQLException e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            // Passes null for the connection so that only this method's result set and statement
            // are cleaned up; the caller's finally block handles conn.
            SQLUtils.cleanup(rs, pstmt, null);
        }
        return trueName;
    }

    /**得到用户与租户关系 
     * @param userName 用户名
     * @param language 本地信息
     * */
    @SuppressWarnings("finally")
    public static Map<String, String> getErpUserInfoByUserName(Account currentAccount, String userName,String language){
        // Same pattern as the email lookup, with the match made on the login name stored in
        // t_sec_user_u.
        String orgFilter = System.getProperty("login.orgfilter");
        Map<String,String> mpResult=new HashMap<String, String>();
        mpResult.put("success", "0");
        Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            StringBuilder sbSQl = new StringBuilder();
            sbSQl.append(" select t1.feid,t1.fuid,t1.fid,t1.fopenid,t1_L.ftruename,t1.fusertype userType,CASE WHEN pos.fdptid is null then 0 else pos.fdptid end as fdptid,udo.forgid forgid ,u.fisactived,u.fisregisted");
            sbSQl.append(" from t_sec_user t1 ");
            sbSQl.append(" inner join t_sec_user_l t1_L on t1.fid=t1_L.fid and t1_L.flocaleid='zh_CN' ");
            sbSQl.append(" left join t_sec_userposition pos on t1.fid=pos.fid ");
            sbSQl.append(" left join t_sec_user_u u on t1.fid=u.fid ");
            sbSQl.append(" left join t_bas_userdefaultorg udo on t1.fid = udo.fuserid ");
            // The match is on the left-joined t_sec_user_u table, so a user with no t_sec_user_u
            // row can never match: its fusername is null.
            sbSQl.append(" where u.fusername=?  ");
            if(!StringUtils.isEmpty(orgFilter)) sbSQl.append(String.format(" and pos.fdptid not in (%s) ", orgFilter));
            if(logger.isDebugEnabled()){
                logger.debug(String.format("LoginUserService中云之家用户的用户名：%s.", userName));
            }
            stmt = conn.prepareStatement(sbSQl.toString());
            int index = 1;
            // Binds userName as the only parameter; it is compared as given, with no trimming.
            stmt.setString(index++, userName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                mpResult.put("fopenid", rs.getString("fopenid"));
                mpResult.put("fid", rs.getString("fid"));
                mpResult.put("feid", rs.getString("feid"));
                mpResult.put("fuid", rs.getString("fuid"));
                mpResult.put("ftruename", rs.getString("ftruename"));
                mpResult.put("forgid", rs.getString("fdptid"));
                // 用户类型
                mpResult.put("userType", rs.getString("userType"));
                // 默认组织
                String defaultOrgId = rs.getString("forgid");
                if(StringUtils.isNotEmpty(defaultOrgId)){
                    mpResult.put("forgid", defaultOrgId);
                }
                mpResult.put("fisactived", rs.getString("fisactived"));
                mpResult.put("fisregisted", rs.getString("fisregisted"));
                mpResult.put("success", "1");
                
                // The language override runs only on a hit; on a miss the map keeps just success
                // "0".
                String trueName = getTrueNameByFIDAndLanguage(conn, mpResult.get("fid"), language);
                if(trueName != null){
                    mpResult.put("ftruename", trueName);
                }
            } else {
                // Logged only when debug is enabled, although at info level.
                if(logger.isDebugEnabled()) logger.info("LoginUserService can not find user :" + (userName));
            }
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return mpResult;
    }
	
 
	/**得到用户与租户关系(根据fuid)
	 * @param tenantId 租户id
	 * @param accountId 数据中心id
	 * @param yzjUid 使用云之家id查询云联id
	 * */
	@SuppressWarnings("finally")
    public static Map<String, String> getErpUserInfo(String tenantId, String accountId, long yzjUid) {
        // Looks a user up by the numeric fuid, resolving the account from tenant and account ids.
        // On a hit it also returns the tenant's driver class and url.
        String orgFilter = System.getProperty("login.orgfilter");
		Map<String,String> mpResult=new HashMap<String, String>();
		mpResult.put("success", "0");
		Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        logger.info("@开始取数,租户id="+tenantId+",沙箱="+accountId);
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            // Resolution happens inside try, so a KDException from account lookup or from the null
            // check below passes unchanged through the KDException catch.
            Account currentAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            StringBuilder sbSQl = new StringBuilder();
            sbSQl.append(" select t1.feid,t1.fuid,t1.fid,t1.fopenid,t1_L.ftruename,t1.fusertype userType,CASE WHEN pos.fdptid is null then 0 else pos.fdptid end as fdptid,udo.forgid forgid ");
            sbSQl.append(" from t_sec_user t1 ");
            sbSQl.append(" inner join t_sec_user_l t1_L on t1.fid=t1_L.fid and t1_L.flocaleid='zh_CN' ");
            sbSQl.append(" left join t_sec_userposition pos on t1.fid=pos.fid ");
            sbSQl.append(" left join t_bas_userdefaultorg udo on t1.fid = udo.fuserid ");
            // fuid is matched as a number, bound with setLong below, unlike the string-bound
            // lookups.
            sbSQl.append(" where t1.fuid=?  ");
            if(!StringUtils.isEmpty(orgFilter)) sbSQl.append(String.format(" and pos.fdptid not in (%s) ", orgFilter));
            // The uid is logged at info level on every call, not only when debug is on.
            logger.info(String.format("LoginUserService中云之家用户的uid：%s.", yzjUid));
            stmt = conn.prepareStatement(sbSQl.toString());
            // yzjUid is a primitive long, so it can never be null.
            stmt.setLong(1, yzjUid);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // db_driver and db_url are copied from the Properties only on a hit, and are null
                // when the Properties lack the driverClassName or url keys.
                mpResult.put("db_driver", getDBDriver(dataBaseProperties));
                mpResult.put("db_url", getDBUrl(dataBaseProperties));
            	mpResult.put("fopenid", rs.getString("fopenid"));
				mpResult.put("fid", rs.getString("fid"));
				mpResult.put("feid", rs.getString("feid"));
				mpResult.put("fuid", rs.getString("fuid"));
				mpResult.put("ftruename", rs.getString("ftruename"));
				mpResult.put("forgid", rs.getString("fdptid"));
				// 用户类型
                mpResult.put("userType", rs.getString("userType"));
				// 默认组织
				String defaultOrgId = rs.getString("forgid");
				// Same rule as the other lookups: a non-empty default org replaces the department
				// taken from fdptid, which is 0 when the user has no position.
				if(StringUtils.isNotEmpty(defaultOrgId)){
					mpResult.put("forgid", defaultOrgId);
				}
				mpResult.put("success", "1");
            } else {
                // Written at info level unconditionally, unlike the debug-gated misses in the
                // string lookups.
                logger.info("YunzhijiaAction can not find user :" + (yzjUid));
            }
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
        	logger.error(e);
        	throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
		return mpResult;
	}
	
	/**
	 * Reads the url key of the tenant database Properties. Properties.getProperty returns null
	 * when the key is absent, and that null is stored as is in the result map.
	 */
	private static String getDBUrl(Properties dataBaseProperties) {
	   return dataBaseProperties.getProperty("url");
    }
    /**
     * Reads the driverClassName key in the same way; it is used only to report the driver in
     * lookup results.
     */
    private static String getDBDriver(Properties dataBaseProperties) {
       return dataBaseProperties.getProperty("driverClassName");
    }
    /**得到用户与租户关系 
	 * @param currentAccount 当前数据中心
	 * @param yzjUid 使用云之家id查询云联id
	 * */
	@SuppressWarnings("finally")
    public static Map<String, String> getErpUserInfo(Account currentAccount, long yzjUid) {
        // Does the fuid lookup for an already resolved Account. Compared with the id-based
        // overload it also returns fphone and the two activation flags from t_sec_user_u.
        String orgFilter = System.getProperty("login.orgfilter");
		Map<String,String> mpResult=new HashMap<String, String>();
		mpResult.put("success", "0");
		Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        // The Account is dereferenced here, before the try block, so a null Account throws a
        // NullPointerException without KDException wrapping.
        logger.info("@开始取数,租户id="+currentAccount.getTenantId()+",accountId="+currentAccount.getAccountId());
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            StringBuilder sbSQl = new StringBuilder();
            // The alias t2 here names t_sec_user_u, not the localized table; the localized names
            // come from t1_L.
            sbSQl.append(" select t1.fphone,t1.feid,t1.fuid,t1.fid,t1.fopenid,t1_L.ftruename,t1.fusertype userType,t2.fisactived,t2.fisregisted,CASE WHEN pos.fdptid is null then 0 else pos.fdptid end as fdptid,udo.forgid forgid ");
            sbSQl.append(" from t_sec_user t1 ");
            sbSQl.append(" inner join t_sec_user_l t1_L on t1.fid=t1_L.fid and t1_L.flocaleid='zh_CN' ");
            sbSQl.append(" left join t_sec_userposition pos on t1.fid=pos.fid ");
            sbSQl.append(" left join t_bas_userdefaultorg udo on t1.fid = udo.fuserid ");
            sbSQl.append(" left join t_sec_user_u t2  on t1.fid = t2.fid ");
            sbSQl.append(" where t1.fuid=?  ");
            // The org filter applies here as in the other lookups; with it set, a user with no
            // position row is not returned.
            if(!StringUtils.isEmpty(orgFilter)) sbSQl.append(String.format(" and pos.fdptid not in (%s) ", orgFilter));
            logger.info(String.format("LoginUserService中云之家用户的uid：%s.", yzjUid));
            stmt = conn.prepareStatement(sbSQl.toString());
            stmt.setLong(1, yzjUid);
            rs = stmt.executeQuery();
            if (rs.next()) {
            	 // Connection details are reported only when a user is found, so a miss returns no
            	 // db_driver or db_url.
            	 mpResult.put("db_driver", getDBDriver(dataBaseProperties));
                 mpResult.put("db_url", getDBUrl(dataBaseProperties));
                 mpResult.put("fphone", rs.getString("fphone"));
            	mpResult.put("fopenid", rs.getString("fopenid"));
				mpResult.put("fid", rs.getString("fid"));
				mpResult.put("feid", rs.getString("feid"));
				mpResult.put("ftruename", rs.getString("ftruename"));
				mpResult.put("forgid", rs.getString("fdptid"));
				mpResult.put("fuid", rs.getString("fuid"));
				// 用户类型
                mpResult.put("userType", rs.getString("userType"));
				// 默认组织
				String defaultOrgId = rs.getString("forgid");
				if(StringUtils.isNotEmpty(defaultOrgId)){
					mpResult.put("forgid", defaultOrgId);
				}
				// Setting success before the last two puts makes no difference to the result: the
				// map is returned only if no exception is thrown.
				mpResult.put("success", "1");
				mpResult.put("fisactived", rs.getString("fisactived"));
                mpResult.put("fisregisted", rs.getString("fisregisted"));
            } else {
                logger.info("YunzhijiaAction can not find user :" + (yzjUid));
            }
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
        	logger.error(e);
        	throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
		return mpResult;
	}
	/**得到用户与租户关系(根据fopenid) 
	 * */
	@SuppressWarnings("finally")
    public static Map<String, String> getErpUserInfo(Account currentAccount, String yzjOpenId){
		// Looks a user up by open id, limited to enabled users. It ignores the org filter property
		// and returns the avatar as well.
		logger.info("@开始取数,租户id="+currentAccount.getTenantId()+",数据中心="+currentAccount.getAccountId());
		Map<String,String> mpResult=new HashMap<String, String>();
		mpResult.put("success", "0");
		Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            String sql = "";
            // fenable=1 drops disabled users, so a disabled user's open id returns success "0"
            // here, while the other open id lookup would still find that user.
            sql = "select t1.feid,t1.fuid,t1.fid,t1.fopenid,t1_L.ftruename,t1.fusertype userType,CASE WHEN pos.fdptid is null then 0 else pos.fdptid end as fdptid ,udo.forgid forgid,t1.favatar,t2.fisactived,t2.fisregisted  "
            		+ "from t_sec_user t1 "
            		+ "inner join t_sec_user_l t1_L on t1.fid=t1_L.fid and t1_L.flocaleid='zh_CN' "
            		+ " left join t_sec_userposition pos on t1.fid=pos.fid "
            		+ " left join t_sec_user_u t2  on t1.fid = t2.fid "
            		+ " left join t_bas_userdefaultorg udo on t1.fid = udo.fuserid  "
            		+ "where t1.fopenid=? and t1.fenable=1";
            stmt = conn.prepareStatement(sql);
            // yzjOpenId is the only parameter. A null value binds SQL NULL, and since NULL is
            // never equal to anything, nothing matches.
            stmt.setString(1, yzjOpenId);
            rs = stmt.executeQuery();
            // Only the first joined row is used; the department and default org come from that
            // row.
            if (rs.next()) {
            	mpResult.put("db_driver", getDBDriver(dataBaseProperties));
                mpResult.put("db_url", getDBUrl(dataBaseProperties));
            	mpResult.put("fopenid", rs.getString("fopenid"));
				mpResult.put("fid", rs.getString("fid"));
				mpResult.put("feid", rs.getString("feid"));
				mpResult.put("ftruename", rs.getString("ftruename"));
				mpResult.put("forgid", rs.getString("fdptid"));
				// favatar is returned only by this lookup; the other lookups do not select it.
				mpResult.put("favatar", rs.getString("favatar"));
				mpResult.put("fuid", rs.getString("fuid"));
				// 用户类型
                mpResult.put("userType", rs.getString("userType"));
				// 默认组织
				String defaultOrgId = rs.getString("forgid");
				if(StringUtils.isNotEmpty(defaultOrgId)){
					mpResult.put("forgid", defaultOrgId);
				}
				mpResult.put("fisactived", rs.getString("fisactived"));
                mpResult.put("fisregisted", rs.getString("fisregisted"));
				mpResult.put("success", "1");
            } 
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
        	logger.error(e);
        	throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
		return mpResult;
	}
	
	/**校验用户名和密码
	 * @param userNo 用户名
	 * @param password 前端传入用户输入的密码
	 * */
	@SuppressWarnings("finally")
    public static Map<String, String> proveErpUserPassword(Account currentAccount, String userNo ,String password){
	        
		// Checks a password for the user found by phone, or by number for administrator, among
		// enabled users. Both a missing user and a wrong password return success "0".
		Map<String,String> mpResult=new HashMap<String, String>();
		mpResult.put("success", "0");
		Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        EncryptUtils.encryptPSW(password);
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            // Runs inside try, so the configNotFound KDException passes through the KDException
            // catch unchanged.
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            // The default query excludes the administrator number and disabled users. A phone
            // shared with the administrator row therefore never authenticates as that row.
            String sql = "select t1.FPhone,t2.fpassword from t_sec_user t1 "
						+ "inner join t_sec_user_u t2 on t1.FID=t2.FID "
						+ "where t1.FPhone =? and t1.fnumber!='administrator'   and t1.fenable=1";
            // Only the exact string administrator switches the match from FPhone to FNumber.
            if (userNo != null && "administrator".equals(userNo)) {
                sql = "select t1.FPhone,t2.fpassword from t_sec_user t1 "
                    + "inner join t_sec_user_u t2 on t1.FID=t2.FID "
                    + "where t1.FNumber =?  and t1.fenable=1 ";
            }
            stmt = conn.prepareStatement(sql);
            int index = 1;
            stmt.setString(index++, userNo);
            rs = stmt.executeQuery();
            // If several enabled users share the phone, only the first returned row's password is
            // checked.
            if (rs.next()) {
            	// 判断密码是否正确
            	String OldPassword = rs.getString("fpassword");
            	// The raw input password and the stored value are passed to
            	// LoginUtils.checkPassword, which decides the match.
            	if(LoginUtils.checkPassword(password, OldPassword)){
					// On success, FPhone is returned. For the administrator branch this is the
					// phone stored on that row and may be null.
					mpResult.put("fphone", rs.getString("FPhone"));
					mpResult.put("success", "1");
				}            	
            }
            logger.info("@完成租户与用户的数据库记录构造。1");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
        	logger.error(e);
        	throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
		return mpResult;
	}
	
	 /**校验用户email和密码
     * @param currentAccount 数据中心
     * @param email 用户邮箱
     * @param password 前端传入用户输入的密码
     * */
    @SuppressWarnings("finally")
    public static Map<String, String> proveErpUserPasswordByEmail(Account currentAccount, String email ,String password){
            
        // Checks a password for the enabled user whose FEMail equals email.
        Map<String,String> mpResult=new HashMap<String, String>();
        mpResult.put("success", "0");
        Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        EncryptUtils.encryptPSW(password);
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            // Exactly one placeholder; disabled users are excluded by fenable=1.
            String sql = "select t1.FEMail,t2.fpassword from t_sec_user t1 "
                        + "inner join t_sec_user_u t2 on t1.FID=t2.FID "
                        + "where t1.FEMail =?   and t1.fenable=1";
            stmt = conn.prepareStatement(sql);
            int index = 1;
            stmt.setString(index++, email);
            rs = stmt.executeQuery();
            // Only the first row is checked; a second enabled user with the same email would never
            // be tried.
            if (rs.next()) {
                // 判断密码是否正确
                String OldPassword = rs.getString("fpassword");
                if(LoginUtils.checkPassword(password, OldPassword)){
                    // The matched email is stored under the fphone key, the same key the phone
                    // variant uses, so callers read the login identity from one key whatever the
                    // lookup.
                    mpResult.put("fphone", rs.getString("FEMail"));
                    mpResult.put("success", "1");
                }               
            }
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return mpResult;
    }
	
 
	/**校验用户userName和密码
     * @param currentAccount 数据中心
     * @param userName 用户名
     * @param password 前端传入用户输入的密码
     * */
    @SuppressWarnings("finally")
    public static Map<String, String> proveErpUserPasswordByUserName(Account currentAccount, String userName ,String password){
            
        // Checks a password for the enabled user whose t_sec_user_u.FUserName equals userName.
        Map<String,String> mpResult=new HashMap<String, String>();
        mpResult.put("success", "0");
        Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        EncryptUtils.encryptPSW(password);
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            // The inner join on t_sec_user_u is required here, because the user name and the
            // password hash both live in that table.
            String sql = "select t2.FUserName,t2.fpassword from t_sec_user t1 "
                        + "inner join t_sec_user_u t2 on t1.FID=t2.FID "
                        + "where t2.FUserName =?   and t1.fenable=1";
            stmt = conn.prepareStatement(sql);
            int index = 1;
            stmt.setString(index++, userName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // 判断密码是否正确
                String OldPassword = rs.getString("fpassword");
                // Wrong password and unknown user both leave success "0", so a caller cannot tell
                // them apart from this map.
                if(LoginUtils.checkPassword(password, OldPassword)){
                    // The matched user name goes under fphone, in line with the email and phone
                    // variants.
                    mpResult.put("fphone", rs.getString("FUserName"));
                    mpResult.put("success", "1");
                }               
            }
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return mpResult;
    }

 
	/**校验用户名和密码
	 * @param tenantId 租户id
	 * @param accountId 当前数据中心
	 * @param userNo 用户名
	 * @param password 前端传入用户输入的密码
	 * */
	@SuppressWarnings("finally")
    public static Map<String, String> proveErpUserPassword( String tenantId, String accountId, String userNo ,String password){
        
	    // Same check as the Account overload, but resolves the account from tenant and account ids
	    // inside the try block.
	    Map<String,String> mpResult=new HashMap<String, String>();
        mpResult.put("success", "0");
        Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        EncryptUtils.encryptPSW(password);
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            Account currentAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            // Unlike the Account overload, this phone query has no administrator exclusion, so a
            // phone stored on the administrator row can authenticate it here.
            String sql = "select t1.FPhone,t2.fpassword from t_sec_user t1 "
						+ "inner join t_sec_user_u t2 on t1.FID=t2.FID "
						+ "where t1.FPhone =?  and t1.fenable=1";
            // administrator still switches the match to FNumber; any other value, null included,
            // uses the phone query.
            if (userNo != null && "administrator".equals(userNo)) {
                sql = "select t1.FPhone,t2.fpassword from t_sec_user t1 "
                    + "inner join t_sec_user_u t2 on t1.FID=t2.FID "
                    + "where t1.FNumber =?  and t1.fenable=1 ";
            }
            stmt = conn.prepareStatement(sql);
            int index = 1;
            stmt.setString(index++, userNo);
            rs = stmt.executeQuery();
            // Only the first row is checked when more than one enabled user shares the phone.
            if (rs.next()) {
            	// 判断密码是否正确
            	String OldPassword = rs.getString("fpassword");
            	if(LoginUtils.checkPassword(password, OldPassword)){
					mpResult.put("fphone", rs.getString("FPhone"));
					// success "1" is set only after checkPassword accepts the password, together
					// with the matched FPhone.
					mpResult.put("success", "1");
				}            	
            }
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
        	logger.error(e);
        	throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            SQLUtils.cleanup(rs, stmt, conn);
        }
		return mpResult;
	}
	
	/**
     * 验证此用户是否存在
     * @param tenantId 租户id
     * @param accountId 当前数据中心
     * @param userNo 用户名
     */
    @SuppressWarnings("finally")
    public static boolean checkUserExisting( String tenantId, String accountId, String userNo ){
        // Starts false, so an empty userNo returns false without opening a connection.
        boolean isOk = false;
        // StringUtils.isNotEmpty gates all database work; null or empty input never reaches the
        // account lookup.
        if(StringUtils.isNotEmpty(userNo)){
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                logger.info("@开始用户与租户的对应关系验证。");
                // The account is resolved inside the try block, so its KDException passes through
                // the catch at 960 unchanged.
                Account currentAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
                Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
                if(dataBaseProperties == null){
                    logger.error("无法获取租户数据库连接!");
                    throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
                }
                conn = MCDBUtil.getConnection(dataBaseProperties);
                // Matches FPhone only, with no fenable condition, so a disabled user still counts
                // as existing, and administrator is found only through its phone.
                String sql = "select t1.FPhone from t_sec_user t1  where t1.FPhone =?  ";
                stmt = conn.prepareStatement(sql);
                int index = 1;
                stmt.setString(index++, userNo);
                rs = stmt.executeQuery();
                // Any single row is enough; the value itself is never read.
                if(rs.next()){
                    isOk = true;
                }
                logger.info("@完成租户与用户的数据库记录构造。");
            } catch (ClassNotFoundException e) {
                logger.error(e);
                // Database and driver errors are thrown, not returned as false, so callers can
                // tell an absent user from a failed lookup.
                throw new KDException(e, BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
            } catch (SQLException e) {
                logger.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"
                        + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e)});
            } catch (KDException e) {
                throw e;
            } catch (Exception e) {
                logger.error(e);
                throw new KDException(e, BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"
                        + LoginUtils.SPLIT_SIGN + ExceptionUtils.getExceptionStackTraceMessage(e)});
            } finally {
                SQLUtils.cleanup(rs, stmt, conn);
            }
        }
        // Returns true only when the phone query found at least one row.
        return isOk;
    }
    
    /** 得到用户与租户关系,根据工号(number)
	 * @param currentAccount 当前数据中心
	 * @param userNumber 用户工号
	 * */
	@SuppressWarnings("finally")
    public static Map<String,String> getErpUserInfoByNumber(Account currentAccount, String userNumber,String language){
        
        // Looks a user up by the fnumber column, applying the org filter and the language override
        // like the email and user name lookups.
        String orgFilter = System.getProperty("login.orgfilter");
        Map<String,String> mpResult=new HashMap<String, String>();
        mpResult.put("success", "0");
        Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs = null;
        try {
            logger.info("@开始用户与租户的对应关系验证。");
            Properties dataBaseProperties  = AccountUtils.getTenantDBInfo(currentAccount);
            if(dataBaseProperties == null) {
                logger.error("无法获取租户数据库连接!");
                throw new KDException(BosErrorCode.configNotFound, new Object[]{"无法获取租户数据库连接!"});
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            StringBuilder sbSQl = new StringBuilder();
            sbSQl.append(" select t1.feid,t1.fuid,t1.fid,t1.fopenid,t1_L.ftruename,t1.fusertype userType,CASE WHEN pos.fdptid is null then 0 else pos.fdptid end as fdptid,udo.forgid forgid ,u.fisactived,u.fisregisted");
            sbSQl.append(" from t_sec_user t1 ");
            sbSQl.append(" inner join t_sec_user_l t1_L on t1.fid=t1_L.fid and t1_L.flocaleid='zh_CN' ");
            sbSQl.append(" left join t_sec_userposition pos on t1.fid=pos.fid ");
            sbSQl.append(" left join t_sec_user_u u on t1.fid=u.fid ");
            sbSQl.append(" left join t_bas_userdefaultorg udo on t1.fid = udo.fuserid ");
            // No administrator exclusion here, so the number administrator resolves like any other
            // number.
            sbSQl.append(" where t1.fnumber=?  ");
            if(!StringUtils.isEmpty(orgFilter)) sbSQl.append(String.format(" and pos.fdptid not in (%s) ", orgFilter));
            if(logger.isDebugEnabled()){
                logger.debug(String.format("LoginUserService中 调用工号：%s.", userNumber));
            }
            stmt = conn.prepareStatement(sbSQl.toString());
            int index = 1;
            // userNumber is the only bound value; a null binds SQL NULL and matches nothing.
            stmt.setString(index++, userNumber);
            rs = stmt.executeQuery();
            if (rs.next()) {
                mpResult.put("fopenid", rs.getString("fopenid"));
                mpResult.put("fid", rs.getString("fid"));
                mpResult.put("feid", rs.getString("feid"));
                mpResult.put("fuid", rs.getString("fuid"));
                mpResult.put("ftruename", rs.getString("ftruename"));
                mpResult.put("forgid", rs.getString("fdptid"));
                // 用户类型
                mpResult.put("userType", rs.getString("userType"));
                // 默认组织
                String defaultOrgId = rs.getString("forgid");
                if(StringUtils.isNotEmpty(defaultOrgId)){
                    mpResult.put("forgid", defaultOrgId);
                }
                mpResult.put("fisactived", rs.getString("fisactived"));
                mpResult.put("fisregisted", rs.getString("fisregisted"));
                // success is set before the language query. If that query throws, the KDException
                // propagates and this map is never returned.
                mpResult.put("success", "1");
                
                // Uses the still-open connection; a null result keeps the zh_CN name selected
                // above.
                String trueName = getTrueNameByFIDAndLanguage(conn, mpResult.get("fid"), language);
                if(trueName != null){
                    mpResult.put("ftruename", trueName);
                }
            } else {
                // The miss message is written only when debug is enabled, although at info level.
                if(logger.isDebugEnabled()) logger.info("LoginUserService can not find user :" + (userNumber));
            }
            logger.info("@完成租户与用户的数据库记录构造。");
        }catch(ClassNotFoundException e){
            logger.error(e);
            throw new KDException(e,BosErrorCode.cannotLoadBeanClass, new Object[]{"无法加载DBDriver。"});
        }catch (SQLException e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e,BosErrorCode.sQLConnection, new Object[]{"数据库配置或表结构不正确，请联系系统管理员!"+LoginUtils.SPLIT_SIGN+ExceptionUtils.getExceptionStackTraceMessage(e)});
        }finally{
            // Releases this call's result set, statement and connection; the helper's statement
            // was already cleaned up inside the helper.
            SQLUtils.cleanup(rs, stmt, conn);
        }
        return mpResult;
	}
}
