/*
 * Checks a user number and password against the ERP user store through MCLoginUserService and
 * builds a UserAuthResult. Both loginByUserAndPassword overloads share getLoginResult, which tags
 * a non-null result with the Mobile property type. A null map, or a "success" value of "0" in any
 * case, counts as wrong credentials.
 */
package kd.bos.login.thirdauth.impl;

import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.MCLoginUserService;
import kd.bos.util.StringUtils;

public class MCLoginAuth   implements LoginUserAuth{

	private static final String SPECIAL_USER="administrator";
	@Override
	public UserAuthResult userAuthrize(UserAccount user, Account dataCenter) throws Exception {
		return loginByUserAndPassword(user,dataCenter);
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

		Map<String,String> proveMap= getLoginResult(dataCenter, userNo, password);
		
		// Any other "success" value, including a missing key, is treated as a pass.
		if(proveMap==null || "0".equalsIgnoreCase( proveMap.get("success")))
		{
			uar.setErrDesc("用户名或密码错误。");
			return uar;
		}
		
		// getLoginResult stores only Mobile under UserPropertyKey, so this resolves to Mobile
		// whenever the check passed.
		UserProperType userType=UserProperType.getUserProperTypeByString(proveMap.get("UserPropertyKey"));
		uar.setUserType(userType);
		uar.setUser(userNo);
		uar.setJoinedEids(null);
		uar.setSucess(true);
		
		return uar;
	}

	private static Map<String, String> getLoginResult(Account dataCenter, String userNo, String password) {
		Map<String,String> proveMap=null;
		UserProperType userType=UserProperType.Mobile;
		
			// An empty userNo skips the lookup and returns null, which callers report as wrong
			// credentials.
			if (StringUtils.isNotEmpty(userNo)) 
				proveMap = MCLoginUserService.proveErpUserPassword(dataCenter, userNo, password);
		
		
		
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
		// Unlike the UserAccount overload, this one rejects an empty password before any call to
		// the service.
		if(StringUtils.isEmpty(password))
		{
			uar.setErrDesc("用户名或密码错误。");
			return uar;
		}

		Map<String,String> proveMap=getLoginResult(dataCenter, userNo, password);

		if(proveMap==null || "0".equalsIgnoreCase( proveMap.get("success")))
		{
			uar.setErrDesc("用户名或密码错误。");
			return uar;
		}
		
		// Sets Mobile directly instead of reading UserPropertyKey; the outcome is the same because
		// getLoginResult tags nothing else.
		uar.setUserType(UserProperType.Mobile);
		uar.setUser(userNo);
		uar.setJoinedEids(null);
		uar.setSucess(true);

		return uar;
	}


	
}
