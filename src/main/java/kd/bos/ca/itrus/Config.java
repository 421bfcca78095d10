/*
 * Holds CA library settings, filling each field from a system property named bos.ca.<field> or,
 * when that is empty, from the config.properties resource. setJson() renders the license, both
 * trust-CA certificates, their base URLs, the revocation flag and the save path into the JSON
 * string that ConfigTool passes to TCA. Setters do not refresh that string, so a caller that
 * changes a field must call setJson() afterwards, as KSign.getConfig does.
 */
package kd.bos.ca.itrus;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.util.StringUtils;

/**
 * CA配置参数  token用户名  密码   等
 */
public class Config {

	
	private String URL;
	private String AccountHash;
	private String AccountHashDouble;
	private String Passwprd;
	/**
	 * Text built by setJson(). It goes stale after any setter until setJson() runs again.
	 */
	private String json;
	private String license;
	private String caCert;
	private String caCert1;
	private String checkRevoke;
	
	private String baseUrl;
	
	private String baseUrl1;
	
	private String savePath;
	
	
	/**
	 * Throws IOException when the config.properties resource cannot be read.
	 */
	public Config() throws IOException{
		//配置CA参数
		configCAParameter();
	}
	
	//系统属性优先，未设置时取config.properties中的值
	private void configCAParameter() throws IOException{
		
		String userURL = System.getProperty("bos.ca.URL");
		String userAccountHash =System.getProperty("bos.ca.AccountHash");
		String userAccountHashDouble =System.getProperty("bos.ca.AccountHashDouble");
		String userPassword =System.getProperty("bos.ca.Password");
		String userLicense = System.getProperty("bos.ca.license");
		String userCaCert = System.getProperty("bos.ca.caCert");
		String userCaCert1 = System.getProperty("bos.ca.caCert1");
		String userCheckRevoke = System.getProperty("bos.ca.checkRevoke");
		String userBaseUrl = System.getProperty("bos.ca.baseUrl");
		String userBaseUrl1 = System.getProperty("bos.ca.baseUrl1");
		Properties property=new Properties();
		// The resource is read in full even when every system property is set.
		try (InputStream in = Config.class.getResourceAsStream("/kd/bos/ca/config.properties")) {
			property.load(in);
		}
		// Every field follows one rule: a non-empty system property wins, otherwise the file's
		// value is used. That value is null when the key is missing.
		if(StringUtils.isEmpty(userURL)){
			this.setURL(property.getProperty("URL"));
		}else{
			this.setURL(userURL);
		}
		if(StringUtils.isEmpty(userAccountHash)){
			this.setAccountHash(property.getProperty("AccountHash"));
		}else{
			this.setAccountHash(userAccountHash);
		}
		if(StringUtils.isEmpty(userAccountHashDouble)){
			this.setAccountHashDouble(property.getProperty("AccountHashDouble"));
		}else{
			this.setAccountHashDouble(userAccountHashDouble);
		}
		
		if(StringUtils.isEmpty(userPassword)){
			this.setPasswprd(property.getProperty("Password"));
		}else{
			this.setPasswprd(userPassword);
		}
		if(StringUtils.isEmpty(userLicense)){
			this.setLicense(property.getProperty("license"));
		}else{
			this.setLicense(userLicense);
		}
		if(StringUtils.isEmpty(userCaCert)){
			this.setCaCert(property.getProperty("caCert"));
		}else{
			this.setCaCert(userCaCert);
		}
		if(StringUtils.isEmpty(userCaCert1)){
			this.setCaCert1(property.getProperty("caCert1"));
		}else{
			this.setCaCert1(userCaCert1);
		}
		if(StringUtils.isEmpty(userCheckRevoke)){
			this.setCheckRevoke(property.getProperty("checkRevoke"));
		}else{
			this.setCheckRevoke(userCheckRevoke);
		}
		if(StringUtils.isEmpty(userBaseUrl)){
			this.setBaseUrl(property.getProperty("baseUrl"));
		}else{
			this.setBaseUrl(userBaseUrl);
		}
		if(StringUtils.isEmpty(userBaseUrl1)){
			this.setBaseUrl1(property.getProperty("baseUrl1"));
		}else{
			this.setBaseUrl1(userBaseUrl1);
		}
		// Built last so the JSON sees every value set above.
		this.setJson();
	}
	
	//配置成json格式的字符串
	public void setJson(){
		// Two trust-CA entries share checkRevoke, savePath, CRL checking and the fixed retry list.
		// checkRevoke is inserted without quotes, so it must be a JSON literal such as true or
		// false.
		String json =
			"{\"license\":\""+getLicense()+"\","
					+"\"trustCA\":[{"
					+   "\"caCert\":\""+getCaCert()+"\","
					+   "\"checkRevoke\":"+getCheckRevoke()+","
					+   "\"checkMode\":\"crl\","
					+   "\"retryPolicy\":[10, 30, 60, 600, 6000],"
					+   "\"baseUrl\":\""+getBaseUrl()+"\","
					+   "\"savePath\":\""+getSavePath()+"\""
					+"},{"
					+   "\"caCert\":\""+getCaCert1()+"\","
					+   "\"checkRevoke\":"+getCheckRevoke()+","
					+   "\"checkMode\":\"crl\","
					+   "\"retryPolicy\":[10, 30, 60, 600, 6000],"
					+   "\"baseUrl\":\""+getBaseUrl1()+"\","
					+   "\"savePath\":\""+getSavePath()+"\""
					+"}],"
					+"\"keyStore\":[]}";
		this.json= json;
	}
	public String getURL() {
		return URL;
	}
	public void setURL(String uRL) {
		URL = uRL;
	}
	public String getAccountHash() {
		return AccountHash;
	}
	public void setAccountHash(String accountHash) {
		AccountHash = accountHash;
	}
	public String getPasswprd() {
		return Passwprd;
	}
	public void setPasswprd(String passwprd) {
		Passwprd = passwprd;
	}


	public String getAccountHashDouble() {
		return AccountHashDouble;
	}


	public void setAccountHashDouble(String accountHashDouble) {
		AccountHashDouble = accountHashDouble;
	}

	public String getJson() {
		return json;
	}

	public String getLicense() {
		return license;
	}
	public void setLicense(String license) {
		this.license = license;
	}
	public String getCaCert() {
		return caCert;
	}
	public void setCaCert(String caCert) {
		this.caCert = caCert;
	}
	public String getCaCert1() {
		return caCert1;
	}
	public void setCaCert1(String caCert1) {
		this.caCert1 = caCert1;
	}
	public String getCheckRevoke() {
		return checkRevoke;
	}
	public void setCheckRevoke(String checkRevoke) {
		this.checkRevoke = checkRevoke;
	}
	public String getBaseUrl() {
		return baseUrl;
	}
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	public String getBaseUrl1() {
		return baseUrl1;
	}
	public void setBaseUrl1(String baseUrl1) {
		this.baseUrl1 = baseUrl1;
	}
	public String getSavePath() {
		return savePath;
	}
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}
	/**
	 * Replaces the JSON text directly, bypassing the fields; equals() then compares this text.
	 */
	public void setJson(String json) {
		this.json = json;
	}

	/**
	 * Two Configs are equal when caCert1, license and the JSON text match. Fields never rendered
	 * into the JSON, such as URL or Passwprd, do not affect equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Config) {
		    return (this.getCaCert1().equals(((Config) obj).getCaCert1()))
		                && (this.getLicense().equals(((Config) obj).getLicense()))
		                && (this.getJson().equals(((Config) obj).getJson()));
		 } else {
		            return false;
		 }
	}

}
