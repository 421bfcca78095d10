/*
 * Serves HTTP endpoints for a login page: datacenter lists, user existence checks, scheme details,
 * plugin resource files, public keys, verify-code and extra-factor flags, the user's language, a
 * one-time login exit message and custom page data. Each public handler reads its inputs from the
 * request, usually resolves a tenant code through RevProxyUtil, calls a service helper and writes
 * a JSON or file body to the response. Most handlers catch their own exceptions and still write a
 * reply. getDetailByPath is the most involved: it maps a URI to a template, downloads and unpacks
 * the plugin archive into a local cache directory when needed, then streams the requested file.
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.AccountVO;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.api.model.Detail;
import kd.bos.login.api.model.FileTypeEnum;
import kd.bos.login.api.model.Schema;
import kd.bos.login.api.service.SchemaService;
import kd.bos.login.model.Language;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.user.LanguageService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.CommonZIPUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.ContentTypeConstants;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.session.SessionKeys;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang.StringUtils;

public class ApiInterfaceAction {

	private static Log logger = LogFactory.getLog(ApiInterfaceAction.class);
	
	/**
	 * Writes the tenant's accounts as a JSON array of AccountVO; when the account list is null,
	 * nothing is written at all.
	 */
	public void getAllDatacenters(HttpServletRequest request,HttpServletResponse response)throws Exception {
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		tenantAlias = LoginAction.getDefaultTenant(tenantAlias);
		try {
			List<Account> centerList = AccountUtils.getAllAccounts(tenantAlias);
			if(centerList != null) {
				List<AccountVO> voList = new ArrayList<AccountVO>();
				// Copies five fields of each Account into a view object, so only these fields
				// reach the client.
				for(Account center:centerList) {
					AccountVO  vo = new AccountVO();
					vo.setAccountId(center.getAccountId());
					vo.setAccountName(center.getAccountName());
					vo.setAccountNumber(center.getAccountNumber());
					vo.setDefault(center.isDefault());
					vo.setUserSourceType(center.getUserSourceTypeOutput());//用户数据源
					voList.add(vo);
				}
				Map<String, Object> centerMap = new HashMap<String, Object>();
				// The value stored here is the list's string form, not the List itself.
				centerMap.put("data", "" + voList);

				centerMap.put("errorcode", 0);
				// Replaces any List-valued property with its JSON text while centerMap is
				// serialized; other values pass through unchanged.
				ValueFilter valueFilter = new ValueFilter() {
					@Override
					public Object process(Object o, String propertyName, Object propertyValue) {
						// 此处对要处理的属性做处理
						// propertyValue 是当前属性的属性值
						if (propertyValue instanceof List) {
							try {
								return JSONUtils.toString(voList);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						return propertyValue;
					}
				};
				JSON.toJSONString(centerMap,valueFilter,new SerializerFeature[]{});

				// The response body is the plain voList array, not the centerMap wrapper.
				ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(voList));
			}
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()),ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			logger.error(e);
			String resp = LoginUtils.getLoginResponse("1","系统错误，请联系系统管理员\n" + e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}

	/**
	 * Asks the "FormService" BOS service for the attachment URL entries of a record and casts the
	 * result unchecked; a null result stays null.
	 */
	public static List<Map<String, Object>> getAttachments(String pkId){
		Object object = DispatchServiceHelper.invokeBOSService("FormService", "getAttachmentUrlsByPkId", pkId);
		 return (List<Map<String, Object>>) object;
	}
	
	/**
	 * Replies {"success": false} unless the tenant code and the "phone" parameter are both
	 * non-empty and the user service confirms the user exists.
	 */
	public void checkUserExisting(HttpServletRequest request,HttpServletResponse response)throws Exception {
		boolean isOk = false;
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		if(StringUtils.isNotEmpty(tenantAlias)) {
			 String userNo = request.getParameter("phone");
			 if(StringUtils.isNotEmpty(userNo)) {
				 String accountIdParameter = request.getParameter("accountId");
				 isOk = LoginUserService.checkUserExisting(tenantAlias,accountIdParameter,userNo);
			 }
		}
		Map<String, Object> returnMap = new HashMap<String, Object>();
		returnMap.put("success", isOk);
		String sJson = JSONUtils.toString(returnMap);
		ActionUtil.writeResponseJson(response, sJson);
	}
	
	/**
	 * Writes the details of the scheme named by "schemeId" as a JSON array, or "[]" when the
	 * tenant or scheme id is empty.
	 */
	public void getAllDetails(HttpServletRequest request,HttpServletResponse response)throws Exception {
		HashMap<String,Object> hMap = new HashMap<String,Object>();
		try {
			String tenantAlias = RevProxyUtil.getTenantCode(request);
			tenantAlias = LoginAction.getDefaultTenant(tenantAlias);
			List<Detail> detailList = new ArrayList<Detail>();
			if(StringUtils.isNotEmpty(tenantAlias)) {
				String schemeId = request.getParameter("schemeId");
				if(StringUtils.isNotEmpty(schemeId)) {
					String accountIdParameter = request.getParameter("accountId");
					detailList = SchemaService.getAllDetails(tenantAlias,accountIdParameter,schemeId);
				}
			}
			System.out.println("out=" + SerializationUtils.toJsonString(detailList));
			ActionUtil.writeResponseJson(response, SerializationUtils.toJsonString(detailList));
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()),ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			logger.error(e);
			String resp = LoginUtils.getLoginResponse("1","系统错误，请联系系统管理员\n" + e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}
	
	/**
	 * Writes the body of one scheme entry with a CSS or JS content type; a missing detail or any
	 * other file type leaves the response unwritten.
	 */
	public void getDetailByID(HttpServletRequest request,HttpServletResponse response)throws Exception {
		HashMap<String,Object> hMap = new HashMap<String,Object>();
		try {
			String tenantAlias = RevProxyUtil.getTenantCode(request);
			tenantAlias = LoginAction.getDefaultTenant(tenantAlias);
			Detail detail = null;
			if(StringUtils.isNotEmpty(tenantAlias)) {
				String schemeId = request.getParameter("schemeId");
				String entryId = request.getParameter("entryId");
				if(StringUtils.isNotEmpty(schemeId) && StringUtils.isNotEmpty(entryId)) {
					String accountIdParameter = request.getParameter("accountId");
					detail = SchemaService.getDetailByID(tenantAlias,accountIdParameter,schemeId,entryId);
				}
			}
			if(detail != null) {
				// A file type with no matching enum value yields null and is skipped.
				FileTypeEnum typeEnum = FileTypeEnum.getFileTypeEnumByFileType(detail.getFileType());
				if(typeEnum != null) {
					switch (typeEnum) {
				    case CSS:
				    	LoginUtils.writeResponseResult(response,detail.getFileContent(),ContentTypeConstants.CSS);
				    	break;
				    case JS:
				    	LoginUtils.writeResponseResult(response,detail.getFileContent(),ContentTypeConstants.JS);
				    	break;
				    default:
				    	break;
					} 
				}
			}
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()),ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			logger.error(e);
			String resp = LoginUtils.getLoginResponse("1","系统错误，请联系系统管理员\n" + e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}
	
	/**
	 * Serves a plugin resource file addressed by the URI after "/kdctlres/", and only when a
	 * RequestContext is bound to the thread.
	 */
	public static void getDetailByPath(HttpServletRequest request,HttpServletResponse response)throws Exception {
		HashMap<String,Object> hMap = new HashMap<String,Object>();
		try {
			RequestContext rc = RequestContext.get();
			Detail detail = null;
			if(rc != null) {
				String path = request.getRequestURI();
				String pagePath = getCorrectPagePath(request,path);
				String templateId = null;
				String fullPath = null;
				// For example "/app/kdctlres/tmpl1/css/a.css" gives pagePath "tmpl1/css/a.css",
				// templateId "tmpl1" and fullPath "css/a.css"; a path with no slash, or one
				// starting with a slash, leaves templateId null and ends in the "incorrect url"
				// exception below.
				int firstSignIndex = pagePath.indexOf("/");
				if(firstSignIndex>0) {
					templateId = pagePath.substring(0, firstSignIndex);
					if(firstSignIndex<pagePath.length()) {
						fullPath = pagePath.substring(firstSignIndex+1, pagePath.length());
					}
				}
				// Cache subfolder suffix, used when the schema has no version.
				String version = "v10";
				String pkID = null;
				if(templateId != null) {
					Schema schema = SchemaService.getPKIByPath(rc.getAccountId(),templateId);
					if(schema != null) {
						pkID = schema.getfID();
						String tVersion = schema.getVersion();
						// Dots and dashes are removed, so a version "1.0-2" becomes "102".
						if(StringUtils.isNotEmpty(tVersion)) {
							tVersion = tVersion.replace(".", "");
							tVersion = tVersion.replace("-", "");
							version = tVersion;
						}
					}
				}
				if(pkID == null) {
					throw new KDException(LoginErrorCode.loginBizException,new Object[] { String.format("不正确的访问url.具体值为 %s", path) });
				}
				/* 获取附件结果 */
				List<Map<String, Object>> resultInfo = getAttachments(pkID);
				// 只取第一条结果
				if (resultInfo == null || resultInfo.size() < 1) {
					throw new KDException(LoginErrorCode.loginBizException,new Object[] { String.format("获取插件微服务返回结果接口不正确.") });
				}
				// Only the first attachment entry is used; its url, name and type drive the
				// download below.
				String url = (String) resultInfo.get(0).get("url");
				String filePath = (String) resultInfo.get(0).get("name");
				String fileType = (String) resultInfo.get(0).get("type");
				String unzipFilePath = getUnzipFilePath(pkID);
				// The version is appended with no separator, e.g. root "./temp/" + pkID "123" +
				// "v10" gives "./temp/123v10".
				unzipFilePath += version;
				// Null when fullPath resolves outside the cache folder or its path cannot be
				// resolved.
				File lastFile = getQueryFile(fullPath,unzipFilePath);
				if(lastFile == null || !lastFile.exists() || !lastFile.canRead()) {
					// The class lock lets only one thread at a time download and unpack across all
					// requests.
					synchronized(ApiInterfaceAction.class) {
						//判断
						File downloadFile = HttpClientUtils.download(url,unzipFilePath+filePath);
						if(downloadFile != null) {
							 // Only archives of type "zip" or "rar" are unpacked into the cache
							 // folder; other downloads stay as the single saved file.
							 if("zip".equals(fileType)||"rar".equals(fileType)) {
									// 解压文件，type:zip或rar,path:文件存放的路径
									CommonZIPUtils.unzip(downloadFile,unzipFilePath,false);
								}
						}
					}
					//再判断
					if(lastFile == null || !lastFile.exists() || !lastFile.canRead()) {
						//解压后仍不可读则不输出
					}else {
						// exists() and canRead() are asked again, so a file produced by the unpack
						// step is now found and streamed.
						LoginUtils.writeResponseStream(request,response,lastFile,getFileName(fullPath));
					}
				}else {
					LoginUtils.writeResponseStream(request,response,lastFile,getFileName(fullPath));
				}
				
				System.out.println("succced.");
			}
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()),ex.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			logger.error(e);
			String resp = LoginUtils.getLoginResponse("1","系统错误，请联系系统管理员\n" + e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}
	
	/**
	 * Returns the part after the last platform separator, e.g. "css/a.css" gives "a.css" where the
	 * separator is "/"; null or a path without a separator comes back as is.
	 */
	private static String getFileName(String fullPath) {
		String returnValue = fullPath;
		if(fullPath != null && fullPath.contains(File.separator)) {
			returnValue = fullPath.substring(fullPath.lastIndexOf(File.separator) + 1, fullPath.length());
		}
		return returnValue;
	}

	/**
	 * Resolves fullPath under the cache folder and keeps it only if it stays inside it.
	 */
	private static File getQueryFile(String fullPath, String unzipFilePath) {
		File returnFile = null;
		returnFile = new File(unzipFilePath+File.separator+fullPath);
		try {
			String basePath = new File(unzipFilePath).getCanonicalPath();
			String filePath = returnFile.getCanonicalPath();
			// Comparing canonical paths with a trailing separator rejects "../" escapes, and also
			// rejects the folder itself or a sibling folder sharing its name prefix, such as
			// "123v10x".
			if (!filePath.startsWith(basePath + File.separator)) {
				return null;
			}
		} catch (IOException e) {
			logger.error(e);
			return null;
		}
		return returnFile;
	}

	/**
	 * Builds the cache folder prefix from the system property "download.plugin_temp.unzip_path",
	 * falling back to "./temp/".
	 */
	private static String getUnzipFilePath(String pkID) {
		 /* 获取缓存根路径 */
        String unzipRoot = System.getProperty("download.plugin_temp.unzip_path");
        if (StringUtils.isEmpty(unzipRoot)) {
            unzipRoot = "."+File.separator+"temp"+File.separator;
        }
        /* 获取缓存根路径，必须要以分隔符结尾 */
        if (!unzipRoot.endsWith(File.separator)) {
            // Ensures the root ends with a separator, so the pkID becomes a child folder name
            // instead of being glued to the last one.
            unzipRoot += File.separator;
        }
		return unzipRoot + pkID;
	}
	
	public void getDetailByIDTest(HttpServletRequest request,HttpServletResponse response)throws Exception {
		LoginUtils.writeResponseString(response, "document.write(\"<h1>这是一个测试</h1>\");", "sTest.js");
	}
	
	/**
	 * Replies with success, errorMessage and publicKey; any failure leaves success false and
	 * publicKey "".
	 */
	public void getPublicKey(HttpServletRequest request,HttpServletResponse response){
		 String accessKey = request.getParameter("accessKey");
		 boolean isOK = false;
		 String errorMessage = "";
		 String publicKey = "";
		 try {
			 if(StringUtils.isNotEmpty(accessKey)){
				 // Keys shorter than 13 characters after trimming are rejected before the lookup.
				 if(accessKey.trim().length()<13){
					 throw new KDException(LoginErrorCode.loginBizException, new Object[]{"非法操作！"});
				 }
				 publicKey = LoginUtils.getPublicKeyByAccessKey(accessKey);
				 isOK = true;
			 }else{
				 errorMessage = "非法操作！";
			 }
		 } catch (KDException e) {
				logger.error(e);
				errorMessage = e.getMessage();
		 } catch (Exception e) {
				logger.error(e);
				errorMessage = "非法操作！";
		 }  
		 Map<String, Object> returnMap = new HashMap<String, Object>();
		 returnMap.put("success", isOK);
		 returnMap.put("errorMessage", errorMessage);
		 returnMap.put("publicKey", publicKey);
		 try {
			 String sJson = JSONUtils.toString(returnMap);
			 ActionUtil.writeResponseJson(response, sJson);
		} catch (IOException e) {
			logger.error(e);
		}
	}
	
	/**
	 * Replies {"isNeed": ...}; it stays false when verify codes are configured to be ignored, when
	 * the user cannot be resolved, or on any exception.
	 */
	public void isNeedDisplayVerify(HttpServletRequest request,HttpServletResponse response){
		 String userName = request.getParameter(Constants.LOGIN_USER_KEY);
		 Map<String, Object> map = new HashMap<String, Object>();
		 boolean isNeed = false;
		 try {
			 if(!LoginUtils.isIgnoreNeedVerifyCode()) {//如果配置忽略之后，那么就直接不需要了
				Map<String, Object> userMap = StrategeUtils.getUserId(request,userName);
				String userId = null;
				Account currentCenter = null;
				if(userMap != null && userMap.get("userId") != null) {
					userId = (String)userMap.get("userId");
					String tenantId = RevProxyUtil.getTenantCode(request);
					tenantId = getDefaultTenant(tenantId);
					String accountIdParameter = request.getParameter("accountId");
					currentCenter = AccountUtils.getCorrectAccount(accountIdParameter,tenantId);
					// A userId that is present but empty skips the check, keeping isNeed false.
					if(!kd.bos.util.StringUtils.isEmpty(userId)) {
						isNeed = StrategeUtils.isNeedDisplayVerifyCode(userId,currentCenter);
					}
				}
			 }
		 } catch (Exception e) {
				logger.error(e);
		 } 
		 
		 map.put("isNeed", isNeed);
		 try {
			 String result = JSONUtils.toString(map);
			 ActionUtil.writeResponseJson(response, result);
		} catch (IOException e) {
			logger.error(e);
		}
	}
	
	public static void main(String[] args) {

	}
	
	private static String getCorrectPagePath(HttpServletRequest request, String path) {
		String returnPath = path;
		if(path != null) {
			int index = path.indexOf("/kdctlres/");
			if(index != -1){
				returnPath = path.substring(index + "/kdctlres/".length());
			}
		}
		
		return returnPath;
	}
	
	/**
	 * An empty tenant code falls back to the fixed tenant "bos_dev_branch".
	 */
	public static String getDefaultTenant(String headerTenantId) {
		if (kd.bos.util.StringUtils.isEmpty(headerTenantId)) {
			headerTenantId = "bos_dev_branch";
		}
		return headerTenantId;
	}
	
	/**
	 * Replies with the thread's RequestContext language, or the default language when no context
	 * is bound.
	 */
	public void getUserLanguage(HttpServletRequest request,HttpServletResponse response){
		RequestContext rc = RequestContext.get();
		Map<String, Object> map = new HashMap<String, Object>();
		Lang lang = Lang.defaultLang();
		if(rc != null) {
			lang = rc.getLang();
		}
		map.put("language", lang.toString());
		try {
			String result = JSONUtils.toString(map);
			ActionUtil.writeResponseJson(response, result);
		} catch (IOException e) {
			logger.error(e);
		}
	}
	
	/**
	 * Replies {"isNeed": ...} from the tenant's setting; an exception leaves it false.
	 */
	public void isNeedNewFactor(HttpServletRequest request,HttpServletResponse response){
		 Map<String, Object> map = new HashMap<String, Object>();
		 boolean isNeed = false;
		 try {
			 String tenantAlias = RevProxyUtil.getTenantCode(request);
			 isNeed = LoginUtils.getIsNeedFactor(tenantAlias);
		 } catch (Exception e) {
			logger.error(e);
		 }
		 
		 map.put("isNeed", isNeed);
		 try {
			 String result = JSONUtils.toString(map);
			 ActionUtil.writeResponseJson(response, result);
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * Reads the global session id from cookies and returns its stored login exit message once.
	 */
	public void getLoginErrorMessage(HttpServletRequest request, HttpServletResponse response){
		Map<String, Object> map = new HashMap<String, Object>();
		String globalSessionId = null;
		Cookie[] cookies = request.getCookies();

		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The tenant-specific cookie name is checked first; with duplicate names the last
				// match wins.
				if (cookie.getName()
						.equals(SessionKeys.getGlobalCookieSessionkey(RevProxyUtil.getTenantCode(request)))) {
					globalSessionId = cookie.getValue();
				}
			}
			// The old global cookie name is used only when no tenant-specific cookie was found.
			if (globalSessionId == null) {
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						if (cookie.getName().equals(SessionKeys.getOldGlobalCookieSessionkey())) {
							globalSessionId = cookie.getValue();
						}
					}
				}
			}
		}
		String message = "";
		if (StringUtils.isNotEmpty(globalSessionId)) {
			message = SessionUtils.getLoginExitMessageBySessionId(globalSessionId);
			if (StringUtils.isNotEmpty(message)) {
				// The message is reset to "" after it is read, so the next call for the same
				// session returns an empty message.
				SessionUtils.setLoginExitMessageBySessionId(globalSessionId, "", 0);
		    }
		}
		map.put("message", message);
		try {
			String result = JSONUtils.toString(map);
			ActionUtil.writeResponseJson(response, result);
		} catch (IOException e) {
			logger.error(e);
		}
	}
	
	/**
	 * Writes the custom data map with a "languages" entry holding a JSON string, not a nested
	 * array.
	 */
	public void getCustomData(HttpServletRequest request,HttpServletResponse response) throws IOException{
		 String returnValue = "";
		 Map<String, Object> returnMap = new HashMap<String, Object>();
		 try {
			 returnMap = LoginUtils.getCustomDataMap(request);
			 
			 // A null map is replaced so the languages entry can still be added.
			 if(returnMap == null) {
				 returnMap = new HashMap<String, Object>();
			 }
			 
			 String tenantId = RevProxyUtil.getTenantCode(request);
			 tenantId = getDefaultTenant(tenantId);
			 String accountIdParameter = request.getParameter("accountId");
			 Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter,tenantId);
			 //获取语言列表
			 List<Language> lList = LanguageService.getAllLanguage(currentCenter);
			 returnMap.put("languages", SerializationUtils.toJsonString(lList));
		 }catch (Exception e) {
			logger.error(e);
		 }
		 // Runs even when the block above failed, so a reply is written with whatever the map held
		 // at that point.
		 returnValue = JSONUtils.toString(returnMap);
		 ActionUtil.writeResponseJson(response, returnValue);
	}
}
