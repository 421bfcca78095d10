/*
 * Declares the control-center operations used at login: SSO parameters, accounts of a tenant,
 * tenants of the environment, third-party travel login records, web client files and single
 * key/value entries. The static create() picks an implementation from a system property, and
 * getCacheCombKey builds a combined tenant/sandbox key.
 */
package kd.bos.dc.mc;

import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.impl.LoginMCServiceApiImpl;
import kd.bos.dc.mc.impl.LoginMCServiceDbImpl;
import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.dc.mc.tenant.LptaParameter;
import kd.bos.mc.webclient.WebClientFiles;
import kd.bos.tenant.TenantInfo;

public interface LoginMCService {

  /**
   * Reads mc.type on every call and returns a new instance. "API" or "ZK" in any letter case
   * select those implementations, and a missing or other value falls back to the database
   * implementation.
   */
  static LoginMCService create() {
    String typeString = System.getProperty("mc.type");

    if ("API".equalsIgnoreCase(typeString)) {
      return new LoginMCServiceApiImpl();
    } else if ("ZK".equalsIgnoreCase(typeString)) {
      return new LoginMCServiceZKImpl();
    } else {
      return new LoginMCServiceDbImpl();
    }
  }

  /**
   * Uses the same four-colon text as MCKey.KEY_TENANT_SANDBOX_DELIMITER, so "t1" and "s2" give
   * "t1::::s2". A null part appears as the text "null".
   */
  static String getCacheCombKey(String tenantNo, String sandboxNo) {
    return tenantNo + "::::" + sandboxNo;
  }

  /**
   * 获取当前账套的登录参数
   * 
   * @param currentCenter
   * @return
   */
  public LptaParameter getLptaParameter(Account currentCenter);

  /**
   * 获取某租户下所有账套
   * 
   * @param tenantId
   * @return
   */
  public List<Account> getAllAccounts(String tenantId);

  /**
   * 根据账套获取账套信息
   * 
   * @param accountId
   * @param tenantId
   * @return
   */
  public Account getSingleAccount(String accountId, String tenantId);

  /**
   * 获取当前环境下 所有租户账号
   * 
   * @return
   */
  public List<TenantInfo> getWholeTenantsByCurrentEnv();

  /**
   * 获取携程三方登录信息
   * 
   * @return
   */
  public List<TripInfo> getTripInfo(String outSystemFlag);

  /**
   * 
   * @param tenantId   租户号
   * @param keys       要获取的keys以,分割
   * @return WebClientFiles 返回对象
   * @throws Exception 异常
   */
  public WebClientFiles getWebClientFiles(String tenantId, String keys) throws Exception;
  
  /**
   * The API implementation checks the isv, tenant id, dcid and each file before it sends anything.
   */
  public void setWebClientFiles(WebClientFiles webClientFiles) throws Exception;
  
  /**
   * The API implementation rejects an empty DCID, key or value with an Exception.
   */
  public void setMCData(String DCID,String key,String value) throws Exception ;
  
  /**
   * The API implementation returns null when the entry does not exist.
   */
  public String getMCData(String DCID,String key) throws Exception ;
}
