/*
 * Verifies a signature over UTF-8 text against a Base64 certificate, and computes SHA-256 hex
 * digests of text to be signed. For verification, the caller's CA settings are turned into a
 * Config and handed to the shared ConfigTool singleton, which configures the TCA library once for
 * each distinct Config. The signature is then checked, followed by the certificate's validity.
 * Results come back as a map under the keys success and message, not as exceptions.
 */
package kd.bos.ca;

import cn.topca.api.cert.CertApiException;
import cn.topca.api.cert.Certificate;

import com.itrus.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ca.itrus.CaECExchangeTool;
import kd.bos.ca.itrus.Config;
import kd.bos.ca.itrus.ConfigTool;

import org.apache.commons.codec.binary.Hex;

/**
 *功能说明: 电子签名工具类
 */
public class KSign {

	private static final String VERIFY_SUCCESS="success";
	private static final String VERIFY_MESSAGE="message";
	
	
	
	/**
	 * 功能说明: 验证签名值和原文
	 * signData         签名值(一个BASE64字符串)
	 * plainData        原文
	 * publicKey        电子签名证书(Base64格式)
	 * caConfig         CA配置参数Map，可包括   caCert1:CA证书  license:许可
	 * @return   返回类型为: resultMap的Map
	 * success               ：验证是否成功
	 * message               ：验证信息
	 */
       public static Map<String, Object> verifySign(String signData, String plainData, String publicKey, Map<String, Object> caConfig){
    	  Map<String, Object> result=verifyMessageRaw(signData,plainData,publicKey,caConfig);
    	  return result;
       }
		
      /**
       * 验证签名值和原文(未杂凑前的原文)
       * @param signData  签名值(一个BASE64字符串)
       * @param plainData 原文
       * @param publicKey 电子签名证书(Base64格式)
       * @param caConfig  CA配置参数Map
       * @return 包含success和message的结果Map
       */
      private static synchronized Map<String, Object> verifyMessageRaw(String signData, String plainData, String publicKey, Map<String,Object> caConfig){
    	  // Every outcome, including caught exceptions, is reported through this map.
    	  Map<String, Object> result=new HashMap<String, Object>();
  		Boolean flag;
  		// A null certificate gives a failure message without touching the CA library.
  		if(publicKey != null){
  			try {
  				Config config = getConfig(caConfig);
  				// Clearing ConfigTool.initialized forces init() to reconfigure TCA. This happens
  				// when no Config is stored yet or the new one differs. With an equal Config,
  				// init() returns at once and the earlier setup is reused. The method is
  				// synchronized because this check-then-init sequence works on static shared state.
  				if(ConfigTool.getInstance().getConfig() == null){
  					ConfigTool.initialized = false;
  				}else if(!ConfigTool.getInstance().getConfig().equals(config)){
  					ConfigTool.initialized=false;
  				}
  				// The new Config must be stored before init(), which reads it.
  				ConfigTool.getInstance().setConfig(config);
  				ConfigTool.getInstance().init();
  				Certificate cert = new Certificate(publicKey);
  				// The signature string is Base64-decoded and checked against the raw UTF-8 bytes
  				// of the plain text, not a digest.
  				flag = cert.verifyRaw(Base64.decode(signData.getBytes()),plainData.getBytes("UTF-8"));
  				if(flag){//签名值验证通过
  					// Certificate validity is checked only after the signature passes, so a bad
  					// signature reports just the signature failure.
  					if(cert.verify()){
  						result.put(VERIFY_SUCCESS, true);
  						result.put(VERIFY_MESSAGE, "签名值验证成功！证书有效性验证成功！");
  					}else {
  						result.put(VERIFY_SUCCESS, false);
  						result.put(VERIFY_MESSAGE, "签名值验证成功！证书有效性验证失败！");
  					}
  				}else{
  					result.put(VERIFY_SUCCESS, false);
  					result.put(VERIFY_MESSAGE, "签名值验证失败！");
  				}
  			} catch (CertApiException e){//证书API的错误
  				result.put(VERIFY_SUCCESS, false);
  				// The exception message is treated as a CA error code and mapped to readable text.
  				result.put(VERIFY_MESSAGE, "安全认证配置异常："+CaECExchangeTool.getEMByEC(e.getMessage()));
  			}catch (Exception e) {//其他异常
  				result.put(VERIFY_SUCCESS, false);
  				result.put(VERIFY_MESSAGE, "验签失败！请检查配置中心！"+e.getMessage());
  			}
  		}else {
  			result.put(VERIFY_SUCCESS, false);
  			result.put(VERIFY_MESSAGE, "未找到该用户对应的证书！");
  		}
		return result;
      }
	/**
	 * 功能说明: 获取签名的原文杂凑值Map
	 * @param cleartexts  : 原文Map类型，key为各原文编号，value为各原文
	 * @return   返回类型为: signTexts：明文摘要Map类型，key为各原文编号，value为对应的摘要
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
    public static Map<Object, Object>  calculateSignTexts(Map<Object, Object> cleartexts) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		// Hashes each value's toString() as UTF-8 with SHA-256 and stores lowercase hex under the
		// same key. digest() resets the instance, so one MessageDigest serves every entry. A
		// 32-byte hash gives 64 characters, and an empty input map returns an empty map.
		Map<Object, Object> result=new HashMap<Object,Object>();
		String encdeStr = "";
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		for (Map.Entry<Object, Object> entry : cleartexts.entrySet()) {
			 Object id=entry.getKey();
			 byte[] hash=messageDigest.digest(entry.getValue().toString().getBytes("UTF-8"));
			 encdeStr=Hex.encodeHexString(hash);
			 result.put(id, encdeStr);
		}
		return result;
    }
    
    /**
	 * 功能说明: 获取签名的单条原文杂凑值
	 * @param cleartext  : 原文str类型
	 * @return   返回类型为: signTexts：明文摘要STR类型
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
    public static String  calculateSignText(String cleartext) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		// Single-value form of calculateSignTexts, giving the same 64-character hex for equal
		// text.
		String encdeStr = "";
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			 byte[] hash=messageDigest.digest(cleartext.getBytes("UTF-8"));
			 encdeStr=Hex.encodeHexString(hash);
		return encdeStr;
    }
    
    /**
     * Starts from the defaults the Config constructor loads and overrides caCert1 and license only
     * with non-blank caller values. setJson() then rebuilds the JSON so the overrides reach it and
     * equals().
     */
    private static Config getConfig(Map<String,Object> caConfig) throws IOException{
    	Config config=new Config();
    	   String caCert1 = (caConfig.get("caCert1")==null)?"":caConfig.get("caCert1").toString();
    	   String license = (caConfig.get("license")==null)?"":caConfig.get("license").toString();
    	if(!isEmptyString(caCert1)){
        	config.setCaCert1(caCert1);
    	}
    	if(!isEmptyString(license)){
        	config.setLicense(license);
    	}
    	config.setJson();
    	return config;
    }
    
	/**
	 * Null, empty and whitespace-only strings count as empty, but the whitespace test applies only
	 * below 100 characters. A non-String argument fails the cast.
	 */
	private static boolean isEmptyString(Object obj) {
		if (obj == null) {
			return true;
		}
		String str = (String) obj;
		if ("".equals(str)||(str.length()==0)) {
			return true;
		}
		if (str.length()<100 && str.trim().length() == 0) {
			return true;
		}
		return false;
	}
	

}
