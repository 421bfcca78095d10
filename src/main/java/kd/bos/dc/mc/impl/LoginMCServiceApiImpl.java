/*
 * Implements the login service by calling control-center endpoints through MCApiUtil.getMCAPIInfo.
 * Each call passes a small parameter map and casts the untyped result to a map or to a list of
 * maps. Read methods convert those maps into TenantInfo, LptaParameter, Account, TripInfo or
 * WebClientFiles. Write methods validate their arguments first and post only if every check
 * passes. Several calls add a cluster name so the control center answers for the current
 * environment.
 */
package kd.bos.dc.mc.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.dc.mc.MCKey;
import kd.bos.dc.mc.TripInfo;
import kd.bos.dc.mc.tenant.LoginTenant;
import kd.bos.dc.mc.tenant.LptaParameter;
import kd.bos.dc.utils.ClusterUtil;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mc.webclient.File;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.StringUtils;

public class LoginMCServiceApiImpl implements LoginMCService {

  private Log logger = LogFactory.getLog(LoginMCServiceApiImpl.class);

  private static Map<String, LoginTenant> loginTenantCfg = new ConcurrentHashMap<>();

  private static Object lockObj = new Object();

  /**
   * 获取指定租户详情API
   */
  private static final String MC_API_GETSINGLETENANT = "/login/singletenant";

  /**
   * 获取指定租户下的所有账套API
   */
  private static final String MC_API_GET_ALLDATACENTER =
      "/login/tenantdb";

  /**
   * 获取指定账套API
   */
  private static final String MC_API_GET_SINGLE_DATACENTER =
      "/login/getdatacenterbyid";

  /**
   * 获取当前集群所有租户
   */
  private static final String MC_API_GET_ALL_TENANTS_BY_CLUSTER_NAME =
      "/login/gettenantbyclustername";
  /**
   * 获取携程3方登录数据
   */
  private static final String MC_API_GET_TRIP_INFO = "/login/getctripinfo";

  /**
   * 获取web端带入的文件
   */
  private static final String MC_API_GETWEBCLIENTFILESSERVICE =
      "/kapi/app/mc/GetWebClientFilesService";
  
  /**
   * 保存web端带入的文件
   */
  private static final String MC_API_WEBCLIENTFILESSAVESERVICE =
      "/kapi/app/mc/WebClientFilesSaveService";
  
  /**
   * 获取MCTableKey下数据
   */
  private static final String MC_API_GET_MC_DATA = "/datasave/get";
  
  /**
   * This is the write counterpart of MC_API_GET_MC_DATA and is used by setMCData.
   */
  private static final String MC_API_SET_MC_DATA = "/datasave/set";

  /**
   * Requests every tenant of the cluster given by ClusterUtil and turns each entry's tenantnumber
   * and tenantname into a TenantInfo.
   */
  @Override
  public List<TenantInfo> getWholeTenantsByCurrentEnv() {
    List<TenantInfo> list = new ArrayList<>();
    Map<String, Object> map = new HashMap<>(2);
    String clusterName = ClusterUtil.getClusterNameForUsingDataCenter();
    map.put("clusterName", clusterName);
    Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_ALL_TENANTS_BY_CLUSTER_NAME, true, null, map);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> lstTenant = (List<Map<String, Object>>) obj;
    // Iteration needs a non-null list response. String.valueOf turns a missing field into the text
    // "null" rather than null.
    for (Map<String, Object> t : lstTenant) {
      TenantInfo info = new TenantInfo(String.valueOf(t.get(MCKey.KEY_TENANT_NUMBER)),
          String.valueOf(t.get(MCKey.KEY_TENANT_NAME)));
      list.add(info);
    }
    return list;
  }

  /**
   * 获取当前账套的登录参数
   *
   * @param currentCenter
   * @return
   */
  @Override
  public LptaParameter getLptaParameter(Account currentCenter) {
    // Returns null when the control center gives back no tenant map. The sandbox number sent is
    // Instance.getClusterName(), not ClusterUtil's data-center cluster name used by the other
    // calls.
    LptaParameter para = null;
    // 获取所需参数
    Map<String, Object> map = new HashMap<>(2);
    map.put("tenantNumber", currentCenter.getTenantId());
    map.put("sandBoxNumber", Instance.getClusterName());

    Object accounts = MCApiUtil.getMCAPIInfo(MC_API_GETSINGLETENANT, true, null, map);
    @SuppressWarnings("unchecked")
    Map<String, String> tenant = (Map<String, String>) accounts;
    if (tenant != null) {
      // The secret and the lmbc flag are passed as returned. Expiration goes through
      // String.valueOf, so a numeric 30 becomes "30" and a missing value becomes "null".
      para = new LptaParameter(currentCenter.getTenantId(), tenant.get(MCKey.KEY_TENANT_SSO_SECRET),
          String.valueOf(tenant.get(MCKey.KEY_TENANT_SSO_EXPIRATION)),
          tenant.get(MCKey.KEY_TENANT_SSO_ISLMBCSENCODE));
    }
    return para;
  }

  /**
   * 获取某租户下所有账套
   *
   * @return
   */
  @Override
  public List<Account> getAllAccounts(String tenantId) {
    // The result is null when the endpoint returns nothing and an empty list when it returns an
    // empty list, so callers must handle both.
    List<Account> returnList = null;
    Map<String, Object> map = new HashMap<>(2);
    String clusterName = ClusterUtil.getClusterNameForUsingDataCenter();
    map.put("tenantId", tenantId);
    map.put("clusterName", clusterName);
    Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_ALLDATACENTER, true, null, map);
    if (obj != null) {
      @SuppressWarnings("unchecked")
      List<Map<String, Object>> centerList = (List<Map<String, Object>>) obj;
      if (centerList != null) {
        returnList = new ArrayList<>();
        for (Map<String, Object> centerMap : centerList) {
          Account center = MCApiUtil.getAccount(centerMap);
          // The tenant id on each account comes from the argument, not from the response map.
          center.setTenantId(tenantId);
          returnList.add(center);
        }
      }
    }
    return returnList;
  }

  /**
   * 根据账套获取账套信息
   *
   * @param accountId
   * @param tenantId
   * @return
   */
  @Override
  public Account getSingleAccount(String accountId, String tenantId) {
    Account account = null;
    // A null or empty accountId skips the request and returns null. tenantId is never sent to the
    // endpoint; it is only copied onto the result.
    if (StringUtils.isNotEmpty(accountId)) {
      Map<String, Object> map = new HashMap<>(2);
      map.put("dataCenterId", accountId);
      Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_SINGLE_DATACENTER, true, null, map);
      if (obj != null) {
        @SuppressWarnings("unchecked")
        Map<String, Object> accountMap = (Map<String, Object>) obj;
        account = MCApiUtil.getAccount(accountMap);
        account.setTenantId(tenantId);
      }
    }
    return account;
  }

  /**
   * 获取携程三方登录信息
   *
   * @return
   */
  @Override
  public List<TripInfo> getTripInfo(String outSystemFlag) {
    // Sends the cluster name and outSystemFlag, then builds one TripInfo per returned entry.
    // Absent fields read as "null" because of String.valueOf.
    List<TripInfo> list = new ArrayList<>();
    Map<String, Object> map = new HashMap<>(2);
    String clusterName = ClusterUtil.getClusterNameForUsingDataCenter();
    map.put("clusterName", clusterName);
    map.put("outSystemFlag", outSystemFlag);
    Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_TRIP_INFO, true, null, map);
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> lstTenant = (List<Map<String, Object>>) obj;
    // Iteration needs a non-null list response.
    for (Map<String, Object> t : lstTenant) {
      TripInfo info = new TripInfo();
      info.setAccountId(String.valueOf(t.get(MCKey.KEY_TRIP_INFO_ACCOUNT_ID)));
      info.setTenantId(String.valueOf(t.get(MCKey.KEY_TRIP_INFO_TENANT_ID)));
      info.setUser(String.valueOf(t.get(MCKey.KEY_TRIP_INFO_USER)));
      list.add(info);
    }
    return list;
  }

  /**
   * Both arguments are checked before any request, and the first empty one decides the exception
   * message. keys is forwarded as one comma-separated string.
   */
  @Override
  public WebClientFiles getWebClientFiles(String tenantId, String keys) throws Exception {
    WebClientFiles files = null;
    if (StringUtils.isEmpty(tenantId)) {
      throw new Exception("参数错误,检测到tenantId为空");
    } else if (StringUtils.isEmpty(keys)) {
      throw new Exception("参数错误,检测到keys为空");
    }
    // 获取所需参数
    Map<String, Object> map = new HashMap<>(2);
    map.put("tenantid", tenantId);
    map.put("keys", keys);
    Object obj = MCApiUtil.getMCAPIInfo(MC_API_GETWEBCLIENTFILESSERVICE, true, null, map);
    // A String response means there is no file map and yields null. Any other response is cast to
    // a map and converted by MCApiUtil.getWebClientFiles.
    if (obj instanceof String) {
      return null;
    }
    @SuppressWarnings("unchecked")
    // 返回文件信息
    Map<String, Object> centerMap = (Map<String, Object>) obj;
    files = MCApiUtil.getWebClientFiles(centerMap);
    return files;
  }

  /**
   * Validation runs in a fixed order: isv, tenantId, dcid, the file list, then each file's name,
   * fileServerPath and serverType. The first failure throws and nothing is sent.
   */
  @Override
  public void setWebClientFiles(WebClientFiles webClientFiles) throws Exception {
    if (StringUtils.isEmpty(webClientFiles.getIsv())) {
      throw new java.lang.Exception("参数错误,检测到isv为空");
    } else if (StringUtils.isEmpty(webClientFiles.getTenantId())) {
      throw new java.lang.Exception("参数错误,检测到tenantid为空", null);
    } else if (StringUtils.isEmpty(webClientFiles.getDcid())) {
      throw new java.lang.Exception("参数错误,检测到dcid为空", null);
    } else if (webClientFiles.getFiles() == null) {
      throw new java.lang.Exception("参数错误,检测到files为空", null);
    }
    for(File file : webClientFiles.getFiles()) {
      if(StringUtils.isEmpty(file.getName())) {
        throw new java.lang.Exception("参数错误,检测到files 中  name为空", null);
      }
      if(StringUtils.isEmpty(file.getFileServerPath())) {
        throw new java.lang.Exception("参数错误,检测到files 中  serverpath为空", null);
      }
      if(StringUtils.isEmpty(file.getServerType())) {
        throw new java.lang.Exception("参数错误,检测到files 中  serverType为空", null);
      }
      // Only files whose serverType is exactly "FS" must also carry a destPath. Other server types
      // may leave it empty.
      if("FS".equals(file.getServerType())){
        if(StringUtils.isEmpty(file.getDestPath())) {
          throw new java.lang.Exception("参数错误,检测到files 中  destpath为空", null);
        }
      }
    }
    if (webClientFiles != null) {
      Map<String, Object> map = new HashMap<>();
      map.put("tenantid", webClientFiles.getTenantId());
      map.put("keys", webClientFiles.getKeys());
      map.put("isv", webClientFiles.getIsv());
      map.put("dcid", webClientFiles.getDcid());
      map.put("accountId", webClientFiles.getAccountId());
      // Files are sent as plain maps built by getFilesMap. keys and accountId are forwarded
      // without checks and may be empty.
      map.put("files", getFilesMap(webClientFiles.getFiles()));
      // The endpoint's return value is discarded, so only an exception from the call signals a
      // problem.
      MCApiUtil.getMCAPIInfo(MC_API_WEBCLIENTFILESSAVESERVICE, true, null, map);
    }
  }
 
  /**
   * Flattens each File into a map with the lower-case keys destpath, fileserverpath, name,
   * servertype and needupdate. A null list gives an empty list.
   */
  private Object getFilesMap(List<File> files) {
    List<Map<String, Object>>  fileMaps = new ArrayList<>();
    if(files!=null) {
      for(File file : files) {
        Map<String, Object> map = new HashMap<>();
        map.put("destpath", file.getDestPath());
        map.put("fileserverpath", file.getFileServerPath());
        map.put("name", file.getName());
        map.put("servertype",  file.getServerType());
        map.put("needupdate", file.isNeedUpdate());
        fileMaps.add(map);
      }  
    }
    return fileMaps;
  }

  /* (non-Javadoc)
   * @see kd.bos.dc.mc.LoginMCService#setMCData(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void setMCData(String DCID,String key,String value) throws Exception {
    // All three arguments must be non-empty, so an empty value cannot be stored through this
    // method.
    if (StringUtils.isEmpty(DCID)) {
      throw new Exception("参数错误,检测到DCID为空");
    } else if (StringUtils.isEmpty(key)) {
      throw new Exception("参数错误,检测到key为空");
    }  else if (StringUtils.isEmpty(value)) {
      throw new Exception("参数错误,检测到value为空");
    }
    // 获取所需参数
    Map<String, Object> map = new HashMap<>(2);
    map.put("DCID", DCID);
    map.put("key", key);
    map.put("value", value);
    // Every write sends this same fixed accountId, whatever DCID is.
    map.put("accountId", "1534940270167623836");
    MCApiUtil.getMCAPIInfo(MC_API_SET_MC_DATA, true, null, map);
  }

  /**
   * Returns the stored value as text, or null when the entry is missing.
   */
  @Override
  public String getMCData(String DCID, String key) throws Exception {
    String returnValue = null;
    if (StringUtils.isEmpty(DCID)) {
      throw new Exception("参数错误,检测到DCID为空");
    } else if (StringUtils.isEmpty(key)) {
      throw new Exception("参数错误,检测到key为空");
    }
    // 获取所需参数
    Map<String, Object> map = new HashMap<>(2);
    map.put("DCID", DCID);
    map.put("key", key);
    // Only a KDException whose error code is "626" is swallowed, which leaves the null result. Any
    // other KDException is rethrown, and other exceptions propagate unchanged.
    try {
      Object obj = MCApiUtil.getMCAPIInfo(MC_API_GET_MC_DATA, true, null, map);
      // A non-null response is returned through toString, so a map or a number comes back in its
      // text form.
      if (obj != null) {
        returnValue = obj.toString();
      }
    } catch (KDException e) {
      // 626 表示数据不存在，返回 null
      if (!"626".equals(e.getErrorCode().getCode())) {
        throw e;
      }
    }
    return returnValue;
  }

}
