/*
 * Checks a login name and password against the ERP user store, trying kinds of identifier in turn:
 * phone number or the fixed administrator account, then email, then plain user name.
 * getLoginResult records which kind was tried last under UserPropertyKey, and both
 * loginByUserAndPassword overloads turn that into the result's user type. isMapEmpty is the shared
 * test for a failed check.
 */
package kd.bos.login.thirdauth.impl;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.LoginUserService;
import kd.bos.util.StringUtils;
import kd.bos.login.utils.ValidationUtils;

public class SelfCreateAuth  implements LoginUserAuth{

	private static final String SPECIAL_USER="administrator";
	@Override
	public UserAuthResult userAuthrize(UserAccount user, Account dataCenter) throws Exception {
		return loginByUserAndPassword(user,dataCenter);
	}

	/**
	 * 获取超管账号
	 * 
	 * @return
	 */
	public static String getSpecialUser() {
		return SPECIAL_USER;
	}
	
	/**
	 * 通过用户名及密码登录
	 * @param user
	 * @param dataCenter
	 * @return
	 */
	public static UserAuthResult loginByUserAndPassword(UserAccount user,Account dataCenter) {
		UserAuthResult uar=new UserAuthResult();
		uar.setSucess(false);

		String userNo=user.getAccount();
		String password=user.getPassword();

		Map<String,String> proveMap=getLoginResult(dataCenter, userNo, password);
		if(isMapEmpty(proveMap))
		{
			uar.setErrDesc("用户名或密码错误。");
			return uar;
		}
		
		UserProperType userType=UserProperType.getUserProperTypeByString(proveMap.get("UserPropertyKey"));
		uar.setUserType(userType);
		uar.setUser(userNo);
		uar.setJoinedEids(null);
		uar.setSucess(true);
		
		return uar;
	}

	/**
	 * True for a null map or a "success" value equal to "0" ignoring case; a map with no "success"
	 * key counts as a pass.
	 */
	private static boolean isMapEmpty(Map<String, String> proveMap) {
		boolean isEmpty=false;
		if(proveMap==null || "0".equalsIgnoreCase( proveMap.get("success")))
		{
			isEmpty=true;
		}
		return isEmpty;
	}

	private static Map<String, String> getLoginResult(Account dataCenter, String userNo, String password) {
		Map<String,String> proveMap=null;
		UserProperType userType=UserProperType.Mobile;
		// The administrator name is matched ignoring case and is sent to the phone lookup even
		// though it is not a phone number.
		if(ValidationUtils.isPhone(userNo)||SPECIAL_USER.equalsIgnoreCase(userNo))
		{
			proveMap=LoginUserService.proveErpUserPassword(dataCenter, userNo, password);
		}
		if(isMapEmpty(proveMap)&&ValidationUtils.isEmail(userNo))
		{
			proveMap=LoginUserService.proveErpUserPasswordByEmail(dataCenter, userNo, password);
			userType=UserProperType.Email;
		}
		// userType is overwritten at each attempt, so the tag always names the last lookup that
		// ran, whether or not it passed.
		if(isMapEmpty(proveMap) && StringUtils.isNotEmpty(userNo))
		{
			proveMap=LoginUserService.proveErpUserPasswordByUserName(dataCenter, userNo, password);
			userType=UserProperType.UserName;
		}
		// Failed non-null maps are tagged as well; callers test isMapEmpty first, so the tag is
		// read only on success.
		if(proveMap!=null)
		{
			proveMap.put("UserPropertyKey", userType.toString()); 
		}
		return proveMap;
	}


	/**
	 * 通过用户名及密码登录
	 * @param userNo
	 * @param password
	 * @param dataCenter
	 * @return
	 */
	public static UserAuthResult loginByUserAndPassword(String userNo,String password,Account dataCenter) {
		UserAuthResult uar=new UserAuthResult();
		uar.setSucess(false);
		// Only this overload rejects an empty password early; the UserAccount overload passes it
		// to the lookups.
		if(StringUtils.isEmpty(password))
		{
			uar.setErrDesc("用户名或密码错误。");
			return uar;
		}

		Map<String,String> proveMap=getLoginResult(dataCenter, userNo, password);

		if(isMapEmpty(proveMap))
		{
			uar.setErrDesc("用户名或密码错误。");
			return uar;
		}
		
		uar.setUserType(UserProperType.getUserProperTypeByString(proveMap.get("UserPropertyKey")));
		uar.setUser(userNo);
		uar.setJoinedEids(null);
		uar.setSucess(true);

		return uar;
	}


	
}
