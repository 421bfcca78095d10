/*
 * Authenticates a user against a per-tenant private cloud web host by posting the account and
 * password as an OAuth client_auth request to /snsapi/oauth/access_token, with an Authorization
 * header built by OAuth2Utils. The host comes from the system property named by the tenant id plus
 * ".WBHost". A reply that parses as a query string with a non-empty oauth_token marks a successful
 * Mobile login.
 */
package kd.bos.login.thirdauth.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.utils.oauth2.OAuth2Utils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.UriQuery;

public class YzjPrvCloudAuth implements LoginUserAuth{
	private Log logger = LogFactory.getLog(YzjPrvCloudAuth.class);
	private static final String  YZJ_SYY_WBHOST =  ".WBHost";
	private static final String  YZJ_SYY_WEBLOGIN_API =  "/snsapi/oauth/access_token";
	
	@Override
	public UserAuthResult userAuthrize(UserAccount user, Account dataCenter) throws Exception {
		UserAuthResult uar = new UserAuthResult();
		
		// The result starts failed with the credentials error text, so any path that finds no
		// token returns it unchanged.
		uar.setSucess(false);
		uar.setErrDesc("云之家私有云登录:账号或者密码错误。");
		try{
			String webHost = "";
			// webHost starts empty, so the tenant property is always read.
			if(StringUtils.isEmpty(webHost)){
				webHost =System.getProperty( dataCenter.getTenantId() + YZJ_SYY_WBHOST);
			}
			// A missing host throws a KDException naming the tenant id; the catch below also
			// catches it and wraps it in the generic failure message.
			if(StringUtils.isEmpty(webHost)){
				throw new KDException(
						LoginErrorCode.loginBizException,
						new Object[]{
								String.format("云之家私有云Web登录失败，无Web站点，租户id=%s", dataCenter.getTenantId())
										});
			}
			String sQRURL = webHost + YZJ_SYY_WEBLOGIN_API;
			Map<String, Object> mpBody = new HashMap<String, Object>();
			mpBody.put("x_auth_username", user.getAccount());
			mpBody.put("x_auth_password", user.getPassword());
			mpBody.put("x_auth_mode", "client_auth");
			
			String oauth_signature_method = null;
			long oauth_timestamp = System.currentTimeMillis() / 1000L;
			// The nonce is the timestamp in seconds plus a random int, written in decimal, so it
			// can be negative.
			String oauth_nonce = String.valueOf(oauth_timestamp + new Random().nextInt());
			float oauth_version =1.0F;
			String sAppID = "YOUR_APP_ID";
			String sAppSecret = "YOUR_APP_SECRET";
			// The same URL, method and body map given to the signer are used for the POST below,
			// so the header is built for the request actually sent.
			String sAuthorization = OAuth2Utils.generateAuthorizationHeader(sAppID, sAppSecret, 
					oauth_signature_method, oauth_timestamp, oauth_nonce, oauth_version, 
					null, null, null, sQRURL, mpBody, "POST");
			
			Map<String, String> header = new HashMap<String, String>();
			header.put("Authorization", sAuthorization);
			header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
			// The body is sent form-encoded as the Content-type header declares; the reply is read
			// as key=value pairs.
			String sToken = (String)HttpClientUtils.post(sQRURL, header, mpBody);
			
			if (!StringUtils.isEmpty(sToken)){
				// 解析并验证token
				Map<String, String> token = null;
				if (StringUtils.isNotEmpty(sToken)) {
				      token = UriQuery.toMap(sToken);
				}
				if ((token != null) && (StringUtils.isNotEmpty((String)token.get("oauth_token")))) {
					uar.setUserType(UserProperType.Mobile);
					uar.setUser(user.getAccount());
					uar.setErrDesc("");
					uar.setSucess(true);
				}
			}
			return uar;
		} catch(Exception e){
			logger.error(e);
			throw new KDException(e,
					LoginErrorCode.loginBizException,
					new Object[]{"云之家私有云Web登录失败."});
		}
	}

}
