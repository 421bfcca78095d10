/*
 * Reads and updates a user's password-strategy state in the tenant database during login. It
 * covers expiry, remaining days, warning days, captcha control, failed-attempt counting and
 * account lock and unlock. Methods that look up a user get the tenant's connection properties from
 * the Account and open their own connection. They read the user's row in t_sec_user_u by fid, then
 * the matching row in t_perm_pswstrategy. A blank or "0" strategy id triggers updateUserPSW and
 * falls back to the fixed id that insertDefaultPSW creates. isPassExpired calls getRemainTime,
 * which calls getExpiredTime, and each opens a separate connection.
 */
package kd.bos.login.user;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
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
import kd.bos.util.StringUtils;
import kd.bos.util.ExceptionUtils;

/**
 * 参数:
 * 	Account currentAccount 当前租户对象
 * 	Long userId 用户id
 */
public class PswStrategyService {
	
	private static Log logger = LogFactory.getLog(PswStrategyService.class);
	
    // 判断密码是否过期
    public static Boolean isPassExpired(Account currentAccount,Long userId) throws Exception{
    	// Starts false and stays false when the user row or the strategy row is missing, or when
    	// validity is 0, because fvalidity keeps its default 0 and the method returns before
    	// computing remaining days.
    	Boolean isPassExpired = false;
        
    	logger.info("@开始取数,租户id="+currentAccount.getTenantId()+",accountId="+currentAccount.getAccountId());
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		// 得到租户所配置的数据库信息
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			conn = MCDBUtil.getConnection(dataBaseProperties);
			// strategy
			String sql = "SELECT fpswstrategyid from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			// User ids are bound as strings against fid, and every query in this class binds them
			// the same way.
			pstmt.setString(1, userId.toString());
			rs = pstmt.executeQuery();
			String fpswstrategyid = "";
			int fvalidity  = 0;
			if (rs.next()) {
				fpswstrategyid = rs.getString(1);
				// A blank or "0" id means the user has no strategy. updateUserPSW then assigns the
				// default id to every such user through its own connection, and the local variable
				// takes the same id so the row need not be read again.
				if (StringUtils.isBlank(fpswstrategyid) || "0".equals(fpswstrategyid)) {
					updateUserPSW(currentAccount);
                    fpswstrategyid = "338333884850648064";
				}
				sql = "SELECT FVALIDITY from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					fvalidity = rs.getInt(1);
				}
			}
			// Validity 0 means the password never expires. The return inside try still runs the
			// finally cleanup.
			if (fvalidity == 0) 
				return isPassExpired;


		} catch (ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}catch (Exception e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		// 获取当前时间
		Calendar currCal = new GregorianCalendar();
		currCal.setTime(new Date());
		
        // getRemainTime reconnects and reads both rows again. A remaining value of 0 counts as
        // expired, so the password expires on its last day as well as after it.
        int remainTime = getRemainTime(currentAccount,userId);
        if(remainTime <= 0)
        {
        	isPassExpired = true;
        }
        
    	return isPassExpired;
        
    }
    
    // 获取剩余天数
    public static int getRemainTime(Account currentAccount,Long userId) throws Exception{
    	// The result is counted in calendar days, not elapsed time. Each instant is turned into
    	// whole days since the base date, and those day numbers are subtracted.
    	int remainTime = 0;
    	
    	// 算日期差时用新世纪这个点为基准时间
    	Calendar cal = new GregorianCalendar(2000,0,1,0,0,0);
    	
     	//获取当前时间
		Calendar currCal = Calendar.getInstance();
     	
     	//获取过期时间
     	Calendar expiredTime =  getExpiredTime(currentAccount,userId);
     	
     	// Flooring each side first makes the result a difference of day numbers. Take expiry at
     	// day 10 plus 8 hours and now at day 4 plus 20 hours: this gives 10 - 4 = 6, although only
     	// 5.5 days remain.
     	remainTime =  (int) ((expiredTime.getTimeInMillis() - cal.getTimeInMillis()) / (24 * 3600 * 1000)
				- (currCal.getTimeInMillis() - cal.getTimeInMillis()) / (24 * 3600 * 1000));
    	return remainTime;
    }
 
    //获取密码过期时间
    public static Calendar getExpiredTime(Account currentAccount,Long userId) throws Exception{
    	
    	// 密码过期时间
		GregorianCalendar gcInvalid = new GregorianCalendar();
		
    	logger.info("@开始取数,租户id="+currentAccount.getTenantId()+",accountId="+currentAccount.getAccountId());
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		
    	// 得到租户所配置的数据库信息
		if (dataBaseProperties == null) {
			logger.error("无法获取租户数据库连接!");
			throw new KDException(BosErrorCode.configNotFound, new Object[] { "无法获取租户数据库连接!" });
		}
		
    	Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(dataBaseProperties);
			// 获取用户所属的密码策略id,影响密码是否过期
			String sql = "SELECT fpswstrategyid,fpsweffectivedate from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, userId.toString());
			rs = pstmt.executeQuery();
			String fpswstrategyid = "";
			// Replaced as soon as a user row is read. With no user row, gcInvalid keeps the
			// current time, and the returned expiry is now.
			Date fpsweffectivedate = new java.util.Date();
			
			if (rs.next()) {
				fpswstrategyid = rs.getString(1);
				// Read as a SQL DATE, so expiry is counted from the effective day rather than an
				// exact moment.
				fpsweffectivedate = rs.getDate(2);
				
				if (StringUtils.isBlank(fpswstrategyid) || "0".equals(fpswstrategyid)) {
					updateUserPSW(currentAccount);
                    fpswstrategyid = "338333884850648064";
				}
				
				// A null effective date falls back to today, matching the CURDATE() that
				// updateUserPSW writes for null dates. That update only runs when the strategy id
				// is also missing.
				if (null == fpsweffectivedate) {
                    fpsweffectivedate = new java.util.Date();
                }
				
				gcInvalid.setTime(fpsweffectivedate);
				
				//查询密码过期时间
				sql = "SELECT FVALIDITY from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				int fvalidity = 0;
				if (rs.next()) {
					fvalidity = rs.getInt(1);					
					// Validity is added as calendar days, rolling into later months and years.
					// Effective day D with validity 90 gives D plus 90 days. A missing strategy
					// row leaves the effective date itself as the expiry.
					gcInvalid.add(Calendar.DAY_OF_YEAR, fvalidity);	
				}
				
			}
			
		} catch (ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}catch (Exception e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		
		return gcInvalid;
    }

    /**
     * 获取账号密码到期前提醒天数
     * @param currentAccount 租户对象
     * @param userId 用户ID
     */
    public static int getForewarnDay(Account currentAccount,Long userId) throws Exception {
    	// Stays 0 when the strategy row is missing.
    	int forewarnDay = 0; 
    	// 得到租户所配置的数据库信息
    	logger.info("@开始取数,租户id="+currentAccount.getTenantId()+",accountId="+currentAccount.getAccountId());
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		
    	// 得到租户所配置的数据库信息
		if (dataBaseProperties == null) {
			logger.error("无法获取租户数据库连接!");
			throw new KDException(BosErrorCode.configNotFound, new Object[] { "无法获取租户数据库连接!" });
		}
		
    	Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			
			conn = MCDBUtil.getConnection(dataBaseProperties);
			// 获取用户所属的密码策略id,影响密码是否过期
			String sql = "SELECT fpswstrategyid from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, userId.toString());
			rs = pstmt.executeQuery();
			String fpswstrategyid = "";
			if (rs.next()) {
				fpswstrategyid = rs.getString(1);
			}
			
			// This check sits outside the rs.next() branch, so a missing user row also leads to
			// the update and the default strategy.
			if (StringUtils.isBlank(fpswstrategyid) || "0".equals(fpswstrategyid)) {
				updateUserPSW(currentAccount);
                fpswstrategyid = "338333884850648064";
			}

			sql = "SELECT FFOREWARNDAY from t_perm_pswstrategy where FID = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, fpswstrategyid);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				forewarnDay = rs.getInt(1);
			}
			
		} catch (ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}catch (Exception e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
    	return forewarnDay;
    }

	/**
	 * 登录后操作
	 * 参数:
     * 	Account currentAccount 当前租户对象
     * 	Long userId 用户id
     *	boolean isLogon 登录是否成功
	 */
	public static String handleAfterLogon(Account currentAccount,Long userId,boolean isLogon) throws Exception{
		// Stays null on a successful logon. On failure it holds the text shown to the user.
		String returnMsg = null;
		
		logger.info("@开始取数,租户id="+currentAccount.getTenantId()+",accountId="+currentAccount.getAccountId());	
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		
		// 得到租户所配置的数据库信息
		if (dataBaseProperties == null) {
			logger.error("无法获取租户数据库连接!");
			throw new KDException(BosErrorCode.configNotFound, new Object[] { "无法获取租户数据库连接!" });
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		String sql = "";
		try {
			conn = MCDBUtil.getConnection(dataBaseProperties);
			// 登录成功则设置是否锁定为0，锁定时间为Null,登录错误次数为0
			if(isLogon)
			{
				// A successful logon clears the lock flag, the lock time and the error count in
				// one update. This is the same reset that isIsLocked applies when a timed lock
				// expires.
				sql = "UPDATE t_sec_user_u set FISLOCKED = ?,FLockedTime= ?,FErrCount=? where fid = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setBoolean(1, false);
				pstmt.setDate(2,null);
				pstmt.setInt(3,0);
				pstmt.setString(4,userId.toString());
				pstmt.executeUpdate();
				
				returnMsg =  null;
			}
			else
			{
				// 获取密码错误数量、用户密码策略
				sql = "SELECT FErrCount,fpswstrategyid from t_sec_user_u where fid = ? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, userId.toString());
				rs = pstmt.executeQuery();
				
				int ferrcount = 0;
				String fpswstrategyid = "";
				
				if (rs.next()) {
					ferrcount = rs.getInt(1);
					fpswstrategyid = rs.getString(2);
				}
				
				// Also reached when no user row exists, because ferrcount and the id keep their
				// defaults.
				if (StringUtils.isBlank(fpswstrategyid) || "0".equals(fpswstrategyid)) {
					updateUserPSW(currentAccount);
                    fpswstrategyid = "338333884850648064";
				}

				// 获取最大密码错误数量
				sql ="SELECT FLOCKCOUNT,FLOCKTERM from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				
				int flockcount = 0;
				int flockterm  = 0;
				// With no strategy row, both values stay 0, which leads to the unlimited branch
				// below.
				if (rs.next()) {
					flockcount = rs.getInt(1);
					flockterm  = rs.getInt(2);
				}
				
				// A lock count of 0 means no limit. The stored error count is then left unchanged
				// and only a generic message is returned.
				if(flockcount != 0)
				{
					// 错误次数在数据库中递增，再读取递增后的值
					sql = "UPDATE t_sec_user_u set FErrCount=FErrCount+1 where fid = ?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1,userId.toString());
					// The increment runs in SQL and is then read back, so the value used is the
					// stored total after this failure, not the one read earlier.
					pstmt.executeUpdate();
					sql = "SELECT FErrCount from t_sec_user_u where fid = ? ";
					pstmt = conn.prepareStatement(sql);
					pstmt.setString(1, userId.toString());
					rs = pstmt.executeQuery();
					if (rs.next()) {
						// ferrcount holds the count before this failure, and ferrcount + 1 the
						// current total. With a lock count of 5 and a stored count of 3, the
						// update makes 4. Since 4 < 5, the message says 1 attempt remains, and the
						// next failure reaches 5 and locks.
						ferrcount = rs.getInt(1) - 1;
					}
					// 错误次数达到最大
					if (ferrcount+1 >= flockcount) {
						// 设置当前时间为账号锁定时间
						Date currDate = new Date();
						// A Timestamp keeps the time of day, which isIsLocked needs to measure
						// whole hours since the lock.
						Timestamp lockTime = new Timestamp(currDate.getTime());
						
						// 设置账号密码错误状态为已锁定 和 密码错误次数
						sql = "UPDATE t_sec_user_u set FISLOCKED = ?,FLockedTime= ? where fid = ?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setBoolean(1, true);
						pstmt.setTimestamp(2,lockTime);
						pstmt.setString(3,userId.toString());
						
						// The error count is not reset when locking. It is reset only by a
						// successful logon or by the timed unlock in isIsLocked.
						pstmt.executeUpdate();
						
						GregorianCalendar unlockDate = new GregorianCalendar();
						unlockDate.setTime(currDate);
						// The lock term is counted in hours, the same unit isIsLocked uses when
						// deciding to unlock.
						unlockDate.add(Calendar.HOUR, flockterm);
						
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA); 
						
						// A lock term of 0 means no automatic unlock, matching the early return in
						// isIsLocked.
						if(flockterm != 0)
						{
							// 需要系统自动解锁
							returnMsg =  "账号于" + format.format(currDate) + "锁定，" + format.format(unlockDate.getTime()) + "后将自动解锁";
						}
						else
						{
							// 需要管理员解锁
							returnMsg =  "账号已锁定，请联系管理员解锁";
						}	
					}
					else
					{
						// Remaining attempts are the lock count minus the current total. With a
						// lock count of 5 and a total of 2, this shows 3.
						returnMsg = "密码错误，还可尝试"+(flockcount-(ferrcount+1))+"次";
					}
				}
				else
				{
					// 0表示密码无限制提升登录用户密码要求，不提示账号锁定，返回用户名或密码错误
					returnMsg = "用户名或密码错误";
				}
				 
			}
		} catch (ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}catch (Exception e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		// KDException is thrown from catch blocks here and in getVercodectrl, which declares no
		// exceptions, so it must be unchecked.
		return returnMsg;
	}

	/**
     * 是否已被锁定,
     * 参数:
	 * 	Account currentAccount 当前租户对象
	 * 	Long userId 用户id
     */
	public static Map<String, Object> isIsLocked(Account currentAccount,Long userId) throws Exception{
		// Always gets "isLocked" before returning. "message" is added only while the account stays
		// locked.
		Map<String, Object> result = new HashMap<>();
		
		Boolean isLocked = false;
		logger.info("@开始取数,租户id="+currentAccount.getTenantId()+",accountId="+currentAccount.getAccountId());
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		
		// 得到租户所配置的数据库信息
		if (dataBaseProperties == null) {
			logger.error("无法获取租户数据库连接!");
			throw new KDException(BosErrorCode.configNotFound, new Object[] { "无法获取租户数据库连接!" });
		}
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = MCDBUtil.getConnection(dataBaseProperties);
			
			// 账号是否锁定，FLockedTime,strategy
			String sql = "SELECT FISLOCKED,FLockedTime,fpswstrategyid from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, userId.toString());
			rs = pstmt.executeQuery();
			
			// Replaced by the stored lock time whenever a user row exists.
			Date flockedtime = new Date();
			String fpswstrategyid = "";
			
			if (rs.next()) {
				isLocked = rs.getBoolean(1);          				// 账号是否锁定
				// Read as a timestamp so the hour arithmetic below uses the exact lock moment.
				flockedtime = rs.getTimestamp(2);	      			// 账号被锁定时间
				fpswstrategyid = rs.getString(3);                   // 用户所属的密码策略
				
			}
			// Runs whether or not the account is locked, so even an unlocked user with no strategy
			// triggers the tenant-wide update.
			if (StringUtils.isBlank(fpswstrategyid) || "0".equals(fpswstrategyid)) {
				updateUserPSW(currentAccount);
                fpswstrategyid = "338333884850648064";
			}
			

			// With no user row, isLocked stays false and no strategy lookup happens.
			if (isLocked) {
				// 获取解锁时间
				sql = "SELECT FLOCKTERM from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setString(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				
				int flockterm = 0;
				
				if (rs.next()) {
					// A missing strategy row leaves 0, which is treated as needing an
					// administrator.
					flockterm = rs.getInt(1);
				}
				
				// 需要管理员解锁
				if(flockterm == 0)
				{
					// The early return skips the final put, so "isLocked" is set here. The finally
					// cleanup still runs.
					result.put("message","密码错误次数过多,账号已被锁定,请联系管理员解锁");
					result.put("isLocked",true);
					return result;		
				}
				
				Date currrDate = new Date();
				// Elapsed time is truncated to whole hours. Locked for 1 hour 50 minutes, this
				// gives 1, so a 2-hour term keeps the lock until the full second hour has passed.
				int pastTime = (int) ((currrDate.getTime() - flockedtime.getTime()) / (1000 * 60 * 60));
				
				if (pastTime >= flockterm) {
					// Expiry is handled lazily on the next check. The lock fields and the error
					// count are cleared here, exactly as after a successful logon.
					sql = "UPDATE t_sec_user_u set FISLOCKED = ?,FLockedTime= ?,FErrCount=? where fid = ?";
					pstmt = conn.prepareStatement(sql);
					pstmt.setBoolean(1, false);
					pstmt.setDate(2,null);
					pstmt.setInt(3,0);
					pstmt.setString(4,userId.toString());
					pstmt.executeUpdate();
					
					// Reported unlocked with no message, so the caller can continue the logon.
					isLocked = false;
				} else {
					GregorianCalendar unlockDate = new GregorianCalendar();
					unlockDate.setTime(flockedtime);
					// The unlock time shown is the stored lock time plus the term in hours, the
					// same value handleAfterLogon shows when it locks.
					unlockDate.add(Calendar.HOUR, flockterm);
					
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA); 
					
					result.put("message","账号于" + format.format(flockedtime) + "锁定，" + format.format(unlockDate.getTime()) + "后将自动解锁");
				}
			}
		} catch (ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}catch (Exception e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		// Reached for unlocked accounts and for accounts still inside a timed lock.
		result.put("isLocked",isLocked);
		return result;
	}

	/**
     * 是否显示验证码
     * 参数:
	 * 	Account currentAccount 当前租户对象
	 * 	Long userId 用户id
     */
	public static int getVercodectrl(Account currentAccount,Long userId) {
		
		// Returned unchanged when the strategy row is missing. The default strategy row inserted
		// by insertDefaultPSW stores 3 here.
		int fvercodectrl = 0;

		logger.info("@开始取数,租户id="+currentAccount.getTenantId()+",accountId="+currentAccount.getAccountId());	
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		
		// 得到租户所配置的数据库信息
		if (dataBaseProperties == null) {
			logger.error("无法获取租户数据库连接!");
			throw new KDException(BosErrorCode.configNotFound, new Object[] { "无法获取租户数据库连接!" });
		}
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			
			conn = MCDBUtil.getConnection(dataBaseProperties);
			// 获取用户所属的密码策略id
			String sql = "SELECT fpswstrategyid from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, userId.toString());
			rs = pstmt.executeQuery();
			String fpswstrategyid = "";
			if (rs.next()) {
				fpswstrategyid = rs.getString(1);
			}
			
			if (StringUtils.isBlank(fpswstrategyid) || "0".equals(fpswstrategyid)) {
				updateUserPSW(currentAccount);
                fpswstrategyid = "338333884850648064";
			}

			sql = "SELECT fvercodectrl from t_perm_pswstrategy where FID = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, fpswstrategyid);
			rs = pstmt.executeQuery();

			if (rs.next()) {
				fvercodectrl = rs.getInt(1);
			}
			
		} catch (ClassNotFoundException e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.cannotLoadBeanClass,
					new Object[] { "无法加载DBDriver。" });
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		}catch (Exception e){
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					"数据库配置或表结构不正确，请联系系统管理员!" + LoginUtils.SPLIT_SIGN
							+ ExceptionUtils.getExceptionStackTraceMessage(e) });
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		return fvercodectrl;
	}

	/**
     * 插入初始密码策略数据
     * 参数:
	 * 	Account currentAccount 当前租户对象
     */
	public static void insertDefaultPSW(Account currentAccount) {
		
		// Unlike the lookup methods, nothing is logged about the tenant before connecting.
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		
		// 得到租户所配置的数据库信息
		if (dataBaseProperties == null) {
			logger.error("无法获取租户数据库连接!");
			throw new KDException(BosErrorCode.configNotFound, new Object[] { "无法获取租户数据库连接!" });
		}
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			
			conn = MCDBUtil.getConnection(dataBaseProperties);
			
			// The default id is written as a numeric literal, so the existence check needs no
			// binding.
			String sql = "SELECT FID FROM t_perm_pswstrategy WHERE FID=338333884850648064 ";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			// Inserting only when the row is absent lets this method be called repeatedly without
			// creating duplicates.
			if(!rs.next()) {
				// The {ts ...} forms are JDBC timestamp escapes. In the stored defaults,
				// FLOCKCOUNT 0 means failed logons never lock, FFOREWARNDAY is 0, and FVALIDITY
				// 20000 is added as days in getExpiredTime.
				sql = "INSERT INTO t_perm_pswstrategy(FID,FFOREWARNDAY,FSTATUS,FDISABLERID,FDEFAULT,FREPEATTIMES,FMODIFYTIME,FENABLE,FDISABLEDATE,FISREQUIRECHANGE,FNUMBER,FVALIDITY,FISSPECIAL,FMINLENGTH,FISNUMBER,FCREATORID,FISLETTER,FLOCKCOUNT,FMASTERID,FMODIFIERID,FVERCODECTRL,FLOCKTERM,FCREATETIME) VALUES (338333884850648064,0,'C',0,' ',0,{ts'2018-08-21  00:00:00'},'1',null,'0','low',20000,'0',6,'1',100,'0',0,338333884850648064,100,3,0,{ts'2018-08-21  00:00:00'});";
				pstmt = conn.prepareStatement(sql);
				pstmt.execute();
				
				// No column list is given, so this insert depends on the column order of
				// t_perm_pswstrategy_l.
				sql = "INSERT INTO t_perm_pswstrategy_l VALUES ('12L+997QAAO/', 338333884850648064, 'zh_CN', '初级', '初级策略') ";
				pstmt = conn.prepareStatement(sql);
				pstmt.execute();
			}
		} catch (Exception  e){
			logger.error(e);
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
	}
	
	
	/**
	 * Acts on every user of the tenant, not just the caller's user. It does not create the default
	 * strategy row, so until insertDefaultPSW has run, the default id finds no row: validity,
	 * warning days and lock count then read as 0, and a locked account reports that an
	 * administrator must unlock it.
	 */
	public static void updateUserPSW(Account currentAccount) {
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		
		// 得到租户所配置的数据库信息
		if (dataBaseProperties == null) {
			logger.error("无法获取租户数据库连接!");
			throw new KDException(BosErrorCode.configNotFound, new Object[] { "无法获取租户数据库连接!" });
		}
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			conn = MCDBUtil.getConnection(dataBaseProperties);
			// Runs before the strategy update and fills every null effective date with the
			// database's current date, which gives expiry a starting point. CURDATE() must be
			// supported by the tenant database.
			String sql = "UPDATE T_SEC_User_U set FPswEffectiveDate = CURDATE() where FPswEffectiveDate is null ";
			pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();
			
			// Compares the id column against the number 0 as well as null, covering both forms of
			// a missing strategy.
			sql = "UPDATE T_SEC_User_U set fpswstrategyid = 338333884850648064 where fpswstrategyid = 0 or fpswstrategyid is null ";
			pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();
		}catch (Exception e){
			logger.error(e);
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
	}
	
}
