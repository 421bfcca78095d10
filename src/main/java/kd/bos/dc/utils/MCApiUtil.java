/*
 * Calls the management center over HTTP and turns its JSON replies into platform objects.
 * getMCAPIInfo posts to the server URL from a system property and returns the reply's data member.
 * getWebClientFiles and getAccount copy already-parsed maps into WebClientFiles and Account
 * models. Both mappers read fields through getString and getBoolean, so a field of the wrong type
 * surfaces as a ClassCastException, which inside their try blocks becomes a KDException with error
 * code 1.
 */
package kd.bos.dc.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.tenant.LoginConfigKey;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class MCApiUtil {
    private static Log logger = LogFactory.getLog(MCApiUtil.class);

	/**
	 * Posts data, which may be null, as a JSON body when appJson is true and through
	 * HttpClientUtils.post otherwise, and returns the data member of the reply. A missing server
	 * property, an empty reply and an errorcode other than 100 each raise their own KDException,
	 * and any other exception is wrapped with loginMCServerFailed and the api name.
	 */
	public static Object getMCAPIInfo(String api, boolean appJson, Map<String, String> header, Map<String, Object> data) {
		String mcserver = System.getProperty(LoginConfigKey.CONFIG_KEY_MC_SERVERURL);
		if (mcserver == null) {
			throw new KDException(LoginErrorCode.loginConfigMissingKey,
					LoginConfigKey.CONFIG_KEY_MC_SERVERURL);
		}
		try {
			// Plain concatenation, so any slash between the server value and api must already be
			// in one of them.
			String url = mcserver + api;
			String resp = "";
			logger.info(String.format("获取管理中心数据的URL请求= %s ,appJson=%s,参数为= %s,", url, appJson, data != null ? data.toString() : ""));
			if (appJson) {
				resp = HttpClientUtils.postAppJson(url, header, data, 15000, 12000);
			} else {
				resp = HttpClientUtils.post(url, header, data);
			}
			logger.info(String.format("获取管理中心数据：%s", resp));
			if (StringUtils.isEmpty(resp)) {
				throw new KDException(LoginErrorCode.loginMCServerFailed, String.format("调用租户管理中心失败,无有效数据。URL:%s，参数:%s", url, data==null?"":data.toString()));
			}
			Map<String, Object> tenants = (Map) JSONUtils.cast(resp, HashMap.class, true);
			// Any number other than 100 becomes the KDException code, with the reply's description
			// in the message; a missing errorcode fails the unboxing with a NullPointerException,
			// which the generic catch wraps.
			if (100 != (Integer) tenants.get("errorcode")) {
				throw new KDException(new ErrorCode(String.valueOf(tenants.get("errorcode")), ""), new Object[]{String.format(
						"调用租户中心数据失败,原因:%s", tenants.get("description"))});
			}
			return tenants.get("data");
		} catch (KDException ex) {
			throw ex;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, LoginErrorCode.loginMCServerFailed, new Object[] {String.format("api=%s", api)});
		}
	}
	/**
	 * The four top-level fields are read outside the try, so a non-string there escapes as a
	 * ClassCastException; inside it, a missing files list or a badly typed file field becomes a
	 * KDException with code 1 and the cause message.
	 */
	public static WebClientFiles getWebClientFiles(Map<String, Object> newMap){
		WebClientFiles webClientFiles = new WebClientFiles();
		webClientFiles.setDcid(getString(newMap.get("dcid")));
		webClientFiles.setIsv(getString(newMap.get("isv")));
		webClientFiles.setKeys(getString(newMap.get("keys")));
		webClientFiles.setTenantId(getString(newMap.get("tenantId")));
		List<Map<String, Object>> fileList = null;
		try{
			fileList = (List<Map<String, Object>>)newMap.get("files");
			List<File> lastFileList = new ArrayList<File>();
			for (Map<String, Object> fileMap:fileList){
				File file = new File();
				file.setDestPath(getString(fileMap.get("destPath")));
				file.setFileServerPath(getString(fileMap.get("fileServerPath")));
				file.setName(getString(fileMap.get("name")));
				file.setNeedUpdate(getBoolean(fileMap.get("needUpdate")));
				file.setServerType(getString(fileMap.get("serverType")));
				lastFileList.add(file);
			}
			webClientFiles.setFiles(lastFileList);
		}catch (Exception e){
            logger.error(e);
            throw new KDException(new ErrorCode("1", "示例平台管理中心数据格式不正确:"+e.getMessage()));
        }
		return webClientFiles;
	}
	/**
	 * Builds an Account from a datacenter map and one DBInstance per instancelist entry, in list
	 * order. A missing instancelist, or a non-string routekey, readonly or dbinsatnce, is rejected
	 * by the first pass before any instance is built.
	 */
	public static Account getAccount(Map<String, Object> accountMap){
		Account account = new Account();

		account.setAccountId(getString(accountMap.get("datacenterid")));
		account.setAccountName(getString(accountMap.get("datacentername")));
		account.setAccountNumber(getString(accountMap.get("datacenternumber")));
		account.setDefault(getBoolean(accountMap.get("isdefault")));
		// String.valueOf accepts a number as well as a string, and turns an absent eid into the
		// text "null" rather than null; usersourcetype and dbtype below behave the same.
		account.setEid(String.valueOf(accountMap.get("eid")));
		account.setKeyFile(getString(accountMap.get("keyfile")));
		account.setSsoPlugin(getString(accountMap.get("ssoplugin")));
		account.setUserSourceType(String.valueOf(accountMap.get("usersourcetype")));
		account.setVersion(getString(accountMap.get("version")));
		account.setYzjOrgNo(getString(accountMap.get("yzjorgno")));
		account.setYzjUrl(getString(accountMap.get("yzjurl")));
		account.setYzjWeb(getString(accountMap.get("yzjweb")));
		account.setProductVersion(getString(accountMap.get("productversion")));
		List<Map<String, Object>> instanceList = null;
		try {
			instanceList = (List<Map<String, Object>>) accountMap.get("instancelist");
			// validates the instance entries; a non-string value fails the cast
			for (Map<String, Object> instanceMap : instanceList) {
				getString(instanceMap.get("routekey"));
				getString(instanceMap.get("readonly"));
				getString(instanceMap.get("dbinsatnce"));
			}
		}catch (Exception e){
			logger.error(e);
			throw new KDException(new ErrorCode("1", "示例平台管理中心数据格式不正确"));
		}

		List<DBInstance> dbList = new ArrayList<>();
		if (instanceList!=null) {
			for (Map<String, Object> instanceMap : instanceList) {
				String routeKey = getString(instanceMap.get("routekey"));
				String readOnly = getString(instanceMap.get("readonly"));
				String dbInsatnce = getString(instanceMap.get("dbinsatnce"));
				DBInstance instance = new DBInstance();
				instance.setRouteKey(routeKey);
				instance.setDBInsatnce(dbInsatnce);
				instance.setReadOnly(readOnly);
				instance.setDbip(getString(instanceMap.get("dbip")));
				if (instanceMap.get("dbpassword") != null){
					// The stored password is decoded with Encrypters before it is kept.
					instance.setDbpassword(Encrypters.decode(getString(instanceMap.get("dbpassword"))));
				}
				// dbport may arrive as a JSON string or an integer; both end up as a string, and
				// any other type leaves the port unset.
				if (instanceMap.get("dbport") instanceof String){
					instance.setDbport(getString(instanceMap.get("dbport")));
				}else if (instanceMap.get("dbport") instanceof Integer){
					instance.setDbport(String.valueOf(instanceMap.get("dbport")));
				}

				instance.setDbuser(getString(instanceMap.get("dbuser")));
				instance.setDbtype(String.valueOf(instanceMap.get("dbtype")));

				if (instanceMap.get("loadfactor") != null) {
					try {
						// A loadfactor that is not an integer, such as "1.5", is only logged and
						// the load factor is left unset.
						instance.setLoadFactor(Integer.parseInt(String.valueOf(instanceMap.get("loadfactor"))));
					} catch (NumberFormatException e) {
						logger.warn(e);
					}

				}
				if (instanceMap.get("defaultproperties") != null) {
					java.util.Properties defaultProperties = new java.util.Properties();
					try {
						// Parsed as java.util.Properties text, one key=value per line; an
						// IOException is only logged and whatever was read is still set.
						defaultProperties.load(new StringReader(String.valueOf(instanceMap.get("defaultproperties"))));
					} catch (IOException e) {
						logger.warn(e);
					}
					instance.setDefaultProperties(defaultProperties);
				}
				dbList.add(instance);
			}
		}
		account.setDBInstanceList(dbList);
		return account;
	}
	/**
	 * Returns null for null and otherwise casts, so a number or boolean value throws
	 * ClassCastException for the caller to handle.
	 */
	private static String getString(Object object){
		String returnString = null;
		if (object!=null) {
			returnString = (String) object;
		}
		return returnString;
	}
	/**
	 * Boolean values pass through; strings follow Boolean.valueOf, so only "true" in any letter
	 * case gives true; null and other types give false.
	 */
	private static boolean getBoolean(Object object){
		boolean returnBoolan = false;
		if (object!=null){
			if (object instanceof Boolean){
				returnBoolan = (Boolean)object;
			}else if (object instanceof String){
				returnBoolan = Boolean.valueOf((String) object);
			}
		}
		return returnBoolan;
	}
}
