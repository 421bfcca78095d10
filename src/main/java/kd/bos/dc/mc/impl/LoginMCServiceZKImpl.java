/*
 * Answers the same login queries from JSON published into system properties and from API calls
 * made through MCApiUtil. getZKValue is the only reader of those properties: it parses a JSON
 * array of objects into maps. It throws KDException with loginMCServerFailed, prefixed by the
 * cluster name, when the property is empty or cannot be parsed. getSingleAccount filters the
 * result of getAllAccounts, while the SSO, trip, web-client file and key/value methods each post a
 * parameter map to an API path.
 */
package kd.bos.dc.mc.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.TripInfo;
import kd.bos.dc.mc.tenant.LptaParameter;
import kd.bos.dc.utils.ClusterUtil;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class LoginMCServiceZKImpl implements LoginMCService {

	private static Log logger = LogFactory.getLog(LoginMCServiceZKImpl.class);
	private static final String MC_ALLTENANT_KEY = "mc.tenant.ids";
	/**
	 * Format for a tenant's data key: tenant number t1 gives "mc.tenant.t1.data".
	 */
	private static final String MC_TENANT_ALLDATA_KEY = "mc.tenant.%s.data";

	private static final String MC_API_GET_TRIP_INFO = "/login/getctripinfo";

	private static final String MC_API_GETSINGLETENANT = "/login/singletenant";
	private static final String MC_API_GETWEBCLIENTFILESSERVICE = "/kapi/app/mc/GetWebClientFilesService";
	private static final String MC_API_WEBCLIENTFILESSAVESERVICE = "/kapi/app/mc/WebClientFilesSaveService";
	private static final String MC_API_GET_MC_DATA = "/datasave/get";
	private static final String MC_API_SET_MC_DATA = "/datasave/set";

	/**
	 * Asks the single-tenant API for SSO settings, sending the account's tenant id as tenantNumber
	 * with this instance's cluster name. A null reply gives null. String.valueOf turns a missing
	 * expiration into the text "null" rather than null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public LptaParameter getLptaParameter(Account currentCenter) {
		LptaParameter para = null;
		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put("tenantNumber", currentCenter.getTenantId());
		map.put("sandBoxNumber", Instance.getClusterName());
		Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETSINGLETENANT, true, null, map);
		Map<String, String> tenant = (Map<String, String>) obj;
		if (tenant != null) {
			para = new LptaParameter(currentCenter.getTenantId(), tenant.get("secret"),
					String.valueOf(tenant.get("expiration")), tenant.get("islmbcsencode"));
		}
		return para;
	}

	/**
	 * Converts each published map through MCApiUtil.getAccount and stamps tenantNo as its tenant
	 * id, keeping the published order.
	 */
	@Override
	public List<Account> getAllAccounts(String tenantNo) {
		List<Account> returnList = null;
		List<Map<String, Object>> centerList = getZKValue(String.format(MC_TENANT_ALLDATA_KEY, tenantNo));
		if (centerList != null) {
			returnList = new ArrayList<>();
			for (Map<String, Object> centerMap : centerList) {

				Account center = MCApiUtil.getAccount(centerMap);
				center.setTenantId(tenantNo);
				returnList.add(center);
			}
		}
		return returnList;
	}

	/**
	 * Returns null at once for an empty accountId; otherwise it reads the accounts of tenantId,
	 * used as the tenant number in the data key, and compares ids ignoring case. The loop does not
	 * stop at a match, so the last matching account wins, and no match gives null.
	 */
	@Override
	public Account getSingleAccount(String accountId, String tenantId) {
		Account resultAccount = null;
		if (StringUtils.isNotEmpty(accountId)) {
			List<Account> accountList = getAllAccounts(tenantId);
			for (Account account : accountList) {
				if (account.getAccountId().equalsIgnoreCase(accountId)) {
					resultAccount = account;
				}
			}
		}

		return resultAccount;
	}

	@Override
	public List<TenantInfo> getWholeTenantsByCurrentEnv() {
		List<TenantInfo> list = new ArrayList<>();
		// Each map should carry tenantnumber and tenantname; an absent field becomes the text
		// "null".
		List<Map<String, Object>> lstTenant = getZKValue(MC_ALLTENANT_KEY);
		for (Map<String, Object> t : lstTenant) {
			TenantInfo info = new TenantInfo(String.valueOf(t.get("tenantnumber")),
					String.valueOf(t.get("tenantname")));
			list.add(info);
		}
		return list;
	}

	/**
	 * Posts the cluster name chosen for data-center use and the caller's flag. The reply is cast
	 * to a list of maps, and each map gives account id, tenant id and user as text.
	 */
	@Override
	public List<TripInfo> getTripInfo(String outsystemflag) {
		List<TripInfo> list = new ArrayList<>();
		Map<String, Object> map = new HashMap<String, Object>(2);
		String clusterName = ClusterUtil.getClusterNameForUsingDataCenter();
		map.put("clusterName", clusterName);
		map.put("outSystemFlag", outsystemflag);
		Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_TRIP_INFO, true, null, map);
		List<Map<String, Object>> lstTenant = (List<Map<String, Object>>) obj;
		for (Map<String, Object> t : lstTenant) {
			TripInfo info = new TripInfo();
			info.setAccountId(String.valueOf(t.get("accountid")));
			info.setTenantId(String.valueOf(t.get("tenantid")));
			info.setUser(String.valueOf(t.get("user")));
			list.add(info);
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getZKValue(String key) {
		// An empty or absent property fails here, with the key and cluster name in the message.
		String value = System.getProperty(key);
		if (StringUtils.isEmpty(value)) {
			throw new KDException(LoginErrorCode.loginMCServerFailed,
					ClusterUtil.getClusterNameForUsingDataCenter()
							+ String.format("租户中心数据未发布到ZK，请在配置管理中心发布相关配置项。key=%s", key));
		}
		List<Map<String, Object>> list = new ArrayList<>();
		try {
			// Parsed as an ArrayList of HashMaps; only IOException is logged and converted to
			// KDException.
			list = (List<Map<String, Object>>) JSONUtils.cast(value, ArrayList.class, HashMap.class);
		} catch (IOException e) {
			String erroString = ClusterUtil.getClusterNameForUsingDataCenter()
					+ String.format("从ZK中获取的json串解析-->List<Map<String,Object>>出错。key=%s", key);
			logger.error(erroString,e);
			throw new KDException(LoginErrorCode.loginMCServerFailed, erroString);
		}
		return list;

	}
	@SuppressWarnings("unchecked")
	@Override
	public WebClientFiles getWebClientFiles(String tenantId,String keys) throws Exception {
		if(StringUtils.isEmpty(tenantId)) {
			throw new Exception("参数错误,检测到tenantId为空");
		}
		if(StringUtils.isEmpty(keys)) {
			throw new Exception("参数错误,检测到keys为空");
		}
		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put("tenantid", tenantId);
		map.put("keys", keys);
		
		Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETWEBCLIENTFILESSERVICE, true, null, map);
		if(obj instanceof String) {
			return null;
		}
		Map<String, Object> centerMap = (Map<String, Object>) obj; 
		return MCApiUtil.getWebClientFiles(centerMap);
	}
	/**
	 * Does nothing for null; otherwise it posts tenant, keys, isv, dcid, account id and files to
	 * the save path and ignores the reply.
	 */
	@Override
	public void setWebClientFiles(WebClientFiles webClientFiles) throws Exception {
		if(webClientFiles!=null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("tenantid", webClientFiles.getTenantId());
			map.put("keys", webClientFiles.getKeys());
			map.put("isv", webClientFiles.getIsv());
			map.put("dcid", webClientFiles.getDcid());
			map.put("accountId", webClientFiles.getAccountId());
			
			map.put("files", getFilesMap(webClientFiles.getFiles()));
			MCApiUtil.getMCAPIInfo(MC_API_WEBCLIENTFILESSAVESERVICE, true, null, map);
		}
		
	}
	/**
	 * 参数转换
	 */
	private Object getFilesMap(List<File> files) {
		// A null list gives an empty list, so the payload always has a files entry.
		List<Map<String, Object>>  fileMaps = new ArrayList<Map<String, Object>>();
		if(files!=null) {
			for(File file:files) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("destpath", file.getDestPath());
				map.put("fileserverpath", file.getFileServerPath());
				map.put("name", file.getName());
				map.put("servertype", file.getServerType());
				map.put("needupdate", file.isNeedUpdate());
				fileMaps.add(map);
			}
		}
		return fileMaps;
	}
	/**
	 * All three arguments must be non-empty; the pair is stored through the set path and the reply
	 * is ignored.
	 */
	@Override
	public void setMCData(String DCID, String key, String value) throws Exception {
		

		if(StringUtils.isEmpty(DCID)) {
			throw new Exception("参数错误,检测到DCID为空");
		}
		if(StringUtils.isEmpty(key)) {
			throw new Exception("参数错误,检测到key为空");
		}
		if(StringUtils.isEmpty(value)) {
			throw new Exception("参数错误,检测到value为空");
		}
		
		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put("DCID", DCID);
		map.put("key", key);
		map.put("value", value);
		
		MCApiUtil.getMCAPIInfo(MC_API_SET_MC_DATA, true, null, map);
		
	}
	@Override
	public String getMCData(String DCID, String key) throws Exception {
		String returnValue = null;
		if(StringUtils.isEmpty(DCID)) {
			throw new Exception("参数错误,检测到DCID为空");
		}
		if(StringUtils.isEmpty(key)) {
			throw new Exception("参数错误,检测到key为空");
		}
		Map<String, Object> map = new HashMap<String, Object>(2);
		map.put("DCID", DCID);
		map.put("key", key);
		try {
			// A null reply gives null, and a KDException with code 626 also yields null; every
			// other error propagates.
			Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
			if(obj!=null) {
				returnValue = obj.toString();
			}
		} catch (KDException e) {
			//错误码626时不抛出，返回null
			if(!"626".equals(e.getErrorCode().getCode())) {
				throw e;
			}
		}
		return returnValue;
		
	}

}
