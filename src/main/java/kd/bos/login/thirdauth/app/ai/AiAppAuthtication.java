/*
 * Authenticates calls from an external AI system by resolving their openid parameter to an ERP
 * user id. isNeedHandle selects the request, then appAuthtication looks the openid up through
 * LoginUserService and returns a result keyed by user id.
 */
package kd.bos.login.thirdauth.app.ai;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.api.APILoginError;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.thirdauth.app.UserType;
import kd.bos.login.thirdauth.app.yzj.YZJAppAuthtication;
import kd.bos.login.user.LoginUserService;
import kd.bos.util.StringUtils;
import kd.bos.util.ExceptionUtils;

public class AiAppAuthtication extends ThirdAppAuthtication {
	 private static Log logger = LogFactory.getLog(YZJAppAuthtication.class);
    @Override
    public boolean isNeedHandle(HttpServletRequest request, Account currentCenter) {
        boolean isNeed = false;
        String aisystem=  request.getParameter("system");
        String openid=request.getParameter("openid");
        // Both conditions must hold. A request with system=aisystem but an empty openid, or with
        // an openid and any other system value, is left to other handlers.
        if("aisystem".equals(aisystem)&&StringUtils.isNotEmpty(openid)){
        	isNeed=true;
        }
        return isNeed;
    }

    @Override
    public AppAuthResult appAuthtication(HttpServletRequest request, Account currentCenter) {
    	 AppAuthResult result = new AppAuthResult();
         // Starts as failed, so an empty openid or a null user map returns an unsuccessful result
         // instead of throwing.
         result.setSucceed(false);
         String openid = request.getParameter("openid");
         try{
            if(StringUtils.isNotEmpty(openid)){
            	 Map<String, String> userInfo = LoginUserService.getErpUserInfo(currentCenter, openid);
                 if (userInfo != null ) {
                     String userId = userInfo.get("fid");
                     // A user map without a "fid" value means the openid matched no usable user,
                     // and this is reported as invalid parameters rather than a silent failure.
                     if(StringUtils.isEmpty(userId)){
         				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, "参数错误，相应的用户不存在。");
         			}
                     result.setSucceed(true);
                     result.setUserFlag(userId);
                     result.setUserType(UserType.USER_ID);
                 }
            }
         }catch(KDException ex){
        	 throw ex;
         }catch (Exception e) {
			logger.error(e);
			String sMsg = String.format("App验证错误: %s", ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new KDException(LoginErrorCode.loginBizException, sMsg);
         }
        return result;
    }
}
