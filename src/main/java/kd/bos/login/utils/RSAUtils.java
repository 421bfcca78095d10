/*
 * Handles RSA keys and data for login code: it generates 2048-bit key pairs, turns keys to and
 * from Base64 text or encoded bytes, and runs RSA/ECB/PKCS1Padding encryption and decryption.
 * Cipher and key-pair work goes through the BouncyCastle provider registered once in the static
 * block, while key parsing asks KeyFactory for RSA without naming a provider. Public keys travel
 * as X.509 bytes and private keys as PKCS#8 bytes. The Base64 helpers encode and decode those
 * forms, so a key from generateKeyPair can be sent as text and rebuilt later. Failures inside the
 * try blocks are logged and then thrown as a KDException under one shared error code.
 */
package kd.bos.login.utils;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSAUtils {

	private static final Logger logger = Logger.getLogger(RSAUtils.class);
	/**
	 * Shared by every throw below, with the code "bos.EncryptException" and a bare %s template, so
	 * the detail string of each throw carries the wording.
	 */
	private static final ErrorCode ENCRYPT_Exception = bosException("EncryptException", "%s");

    /**
     * Prefixes the code, so "EncryptException" becomes "bos.EncryptException".
     */
    private static final ErrorCode bosException(String errorCode, String message) {
        return new ErrorCode("bos." + errorCode, message);
    }

	/**
	 * Kept as an object so Cipher and KeyPairGenerator get this exact provider rather than looking
	 * one up by name.
	 */
	private static Provider provider;
	
	static{
		 // Security.addProvider appends the provider to the JVM-wide list and returns -1 without
		 // error if one with the same name is already installed.
		 provider = new BouncyCastleProvider();
		 Security.addProvider(provider);
	}

	/**
	 * 生成2048位的RSA密钥对
	 * 
	 * @return 生成后的KeyPair对象
	 */
	public static KeyPair generateKeyPair(){
	        try {
	               
	        	 	SecureRandom random = new SecureRandom();   
	                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA",provider);
	                // A 2048-bit modulus is 256 bytes, so the PKCS#1 v1.5 encryption below yields
	                // 256-byte ciphertext and accepts at most 256 − 11 = 245 bytes of data.
	                kpg.initialize(2048, random);  
	                return kpg.generateKeyPair();  
	        } catch (Exception e) {
	        	logger.error(e);
	        	throw new KDException(e, ENCRYPT_Exception, "生成keypair错误 ");
	        }
	}
	
	public static String generateBase64PublicKey(KeyPair keyPair) throws KDException {
		if(keyPair == null){
        	throw new KDException(ENCRYPT_Exception, "参数keyPair不能为空");
        }
        // The cast holds because the generator above is RSA. getEncoded gives the X.509
        // SubjectPublicKeyInfo bytes that getPublicKeyBase64 reads back.
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        return new String(Base64.encodeBase64( publicKey.getEncoded()));
	}
	
	/**
	 * Encodes any bytes. For example, keyPair.getPrivate().getEncoded() gives PKCS#8 bytes that
	 * getPrivateKey(String) and getPrivateKeyBase64 turn back into a key.
	 */
	public static String generateBase64Key(byte[] keys) throws KDException {
		if(keys == null){
        	throw new KDException(ENCRYPT_Exception, "参数keys不能为空");
        }
        return new String(Base64.encodeBase64( keys));
	}
	
	public static String decryptBase64(String string,KeyPair keyPair) {
		// Undoes Base64 encoding of ciphertext from encryptByPublickKey. The byte-to-text steps
		// use the platform default charset, and a null string fails here outside the wrapped error
		// handling.
		return new String(decryptByPrivateKey(keyPair, Base64.decodeBase64(string.getBytes())));
	}

	/**
	 * 私钥解密
	 * 
	 * @param keyPair
	 * @param data
	 *            加密内容
	 * @return 解密后的内容
	 */
	private static byte[] decryptByPrivateKey(KeyPair keyPair, byte[] data) {
		try {
			if(keyPair == null){
        		throw new KDException(ENCRYPT_Exception, "参数keyPair不能为空");
        	}
			// A new Cipher is made on each call, so no cipher state is shared between callers or
			// threads.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",provider);
			PrivateKey privateKey = keyPair.getPrivate();
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			return cipher.doFinal(data);
		} catch (KDException e) {
			// The null-argument KDException is rethrown as is, so the generic handler below does
			// not wrap it a second time.
			logger.error(e);
			throw e;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, ENCRYPT_Exception,"decryptByPrivateKey错误");
		}
		
	}
	
	/**
	 * The key may be either half of a pair. It decrypts what encryptByKey produced with the other
	 * half.
	 */
	public static byte[] decryptByKey(Key keys, byte[] data) {
		try {
			if(keys == null){
        		throw new KDException(ENCRYPT_Exception, "参数keys不能为空");
        	}
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",provider);
			
			cipher.init(Cipher.DECRYPT_MODE, keys);
			// doFinal fails when the padding check fails, for example when the data was encrypted
			// for a different key. That failure is wrapped below.
			return cipher.doFinal(data);
		} catch (KDException e) {
			logger.error(e);
			throw e;
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e,ENCRYPT_Exception,"decryptByKey错误");
		}
		
	}
	
	 /**
	  * Rebuilds the private key from PKCS#8 bytes through getPrivateKey(byte[]) before decrypting.
	  */
	 private static byte[] decryptByPrivateKey(byte[] keys,byte[] data)    
	    {   
	        try {
	        	if(keys == null){
	        		throw new KDException(ENCRYPT_Exception, "参数keys不能为空");
	        	}
	        	Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",provider);
	               
	                PrivateKey privateKey = getPrivateKey(keys);
	              
	                cipher.init(Cipher.DECRYPT_MODE, privateKey);
	                return cipher.doFinal(data);
	        } catch (KDException e) {
				logger.error(e);
				throw e;
			} catch (Exception e) {
				logger.error(e);
				throw new KDException(e,ENCRYPT_Exception,"decryptByPrivateKey错误");
			}
	       
	    }  
	    
	    
	  /**
	    * 公钥加密
	    * @param keyPair
	    * @param data
	    * @return 加密后的内容
	    */
	   public static byte[] encryptByPublickKey( KeyPair keyPair,byte[] data) {
	       try {
	    	   if(keyPair == null){
	        		throw new KDException(ENCRYPT_Exception, "参数keyPair不能为空");
	        	}
	    	  
	           Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",provider);
	           PublicKey publicKey = keyPair.getPublic();
	           
	           cipher.init(Cipher.ENCRYPT_MODE, publicKey);
	           // Data over 245 bytes for a 2048-bit key is rejected and wrapped below. PKCS#1 v1.5
	           // padding is random, so encrypting the same data twice gives different output.
	           return cipher.doFinal(data);
	       } catch (KDException e) {
				logger.error(e);
				throw e;
			} catch (Exception e) {
				logger.error(e);
				throw new KDException(e,ENCRYPT_Exception,"encryptByPublickKey错误");
			}
	   }  
	
	
		 public static byte[] encryptByPrivateKey(KeyPair keyPair,byte[] data)    
		    {   
		        try {
		        	if(keyPair == null){
		        		throw new KDException(ENCRYPT_Exception, "参数keyPair不能为空");
		        	}
		        	 Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",provider); 
		        	 PrivateKey privateKey = keyPair.getPrivate();
		        	 // Encrypts with the private half, so only the matching public key, for
		        	 // example through decryptByKey, can recover the data.
		        	 cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		                return cipher.doFinal(data);
		        } catch (KDException e) {
					logger.error(e);
					throw e;
				} catch (Exception e) {
					logger.error(e);
					throw new KDException(e,ENCRYPT_Exception,"encryptByPrivateKey错误");
				}
		        	
		    }  
		 
		
		 public static byte[] encryptByKey(Key keys,byte[] data)    
		    {   
		        try {
		        	if(keys == null){
		        		throw new KDException(ENCRYPT_Exception, "参数keys不能为空");
		        	}
		        	 Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",provider); 
		        	
		        	 cipher.init(Cipher.ENCRYPT_MODE, keys);
		                return cipher.doFinal(data);
		        } catch (KDException e) {
					logger.error(e);
					throw e;
				} catch (Exception e) {
					logger.error(e);
					throw new KDException(e,ENCRYPT_Exception,"encryptByKey错误");
				}
		        	
		    }  
		 
		 /**
		  * keys holds raw PKCS#8 bytes, not Base64 text.
		  */
		 public static byte[] encryptByprivateKey(byte[] keys,byte[] data)    
		    {   
		        try {
		        	if(keys == null){
		        		throw new KDException(ENCRYPT_Exception, "参数keys不能为空");
		        	}
		        	 Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding",provider); 
		                
		                cipher.init(Cipher.ENCRYPT_MODE, getPrivateKey(keys));
		                return cipher.doFinal(data);
		        } catch (KDException e) {
					logger.error(e);
					throw e;
				} catch (Exception e) {
					logger.error(e);
					throw new KDException(e,ENCRYPT_Exception,"encryptByprivateKey错误");
				}
		        	
		    }  

	/**
	 * 生成公钥
	 * 
	 * @param key
	 *            X509编码的公钥内容
	 * @return 公钥
	 */
	public static PublicKey getPublicKey(String key) throws KDException {
		 try {
				if(key == null){
	        		throw new KDException(ENCRYPT_Exception, "参数key不能为空");
	        	}
	            // getBytes uses the platform default charset and passes those bytes straight on as
	            // DER, so the string must hold the raw encoding. Base64 text belongs in
	            // getPublicKeyBase64.
	            byte[] clear = key.getBytes();
	            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(clear);
	            // No provider is named, so the first provider in the JVM list that supports RSA
	            // key factories is used.
	            KeyFactory fact = KeyFactory.getInstance("RSA");
	            return fact.generatePublic(keySpec);
			} catch (KDException e) {
				logger.error(e);
				throw e;
			} catch (Exception e) {
				logger.error(e);
				throw new KDException(e,ENCRYPT_Exception,"getPublicKey错误");
			}
        
	}
	
	public static PublicKey getPublicKey(byte[] keyBytes) throws KDException {
		try {
			// There is no null check here; a null array makes the key spec or the factory throw,
			// and that exception is wrapped below.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			
			KeyFactory fact = KeyFactory.getInstance("RSA");
			return fact.generatePublic(keySpec);
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, ENCRYPT_Exception,"getPublicKey错误");
		}

	}

	public static PublicKey getPublicKeyBase64(String key) throws KDException {
		 try {
				if(key == null){
	        		throw new KDException(ENCRYPT_Exception, "参数key不能为空");
	        	}
	            byte[] clear = Base64.decodeBase64(key);
	            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(clear);
	            KeyFactory fact = KeyFactory.getInstance("RSA");
	            return fact.generatePublic(keySpec);
			} catch (Exception e) {
				// This method has no separate KDException catch, unlike getPublicKey(String). A
				// null key's KDException is therefore caught here and wrapped in a second
				// KDException carrying this message.
				logger.error(e);
				throw new KDException(e,ENCRYPT_Exception,"getPublicKeyBase64错误");
			}
       
	}
	
	public static PrivateKey getPrivateKey(String key) throws KDException {
		 try {
	            // Uses the same decoding as getPrivateKeyBase64, without its explicit null check.
	            byte[] keyBytes = Base64.decodeBase64(key);
	            
	            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
	            KeyFactory fact = KeyFactory.getInstance("RSA");
	            return fact.generatePrivate(keySpec);
			} catch (Exception e) {
				logger.error(e);
				throw new KDException(e,ENCRYPT_Exception,"getPrivateKey错误");
			}
        
	}
	
	public static PrivateKey getPrivateKey(byte[] keyBytes) throws KDException {
		 try {
	            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
	            KeyFactory fact = KeyFactory.getInstance("RSA");
	            return fact.generatePrivate(keySpec);
			} catch (Exception e) {
				logger.error(e);
				throw new KDException(e,ENCRYPT_Exception,"getPrivateKey错误");
			}
        
	}
	
	public static PrivateKey getPrivateKeyBase64(String key) throws KDException {
		PrivateKey priv = null;
		 try {
				if(key == null){
	        		throw new KDException(ENCRYPT_Exception, "参数key不能为空");
	        	}
	            byte[] keyBytes = Base64.decodeBase64(key);
	            
	            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
	            KeyFactory fact = KeyFactory.getInstance("RSA");
	            priv = fact.generatePrivate(keySpec);
	            
			} catch (Exception e) {
				logger.error(e);
				throw new KDException(e,ENCRYPT_Exception,"getPrivateKeyBase64错误");
			}
        // Reached only after generatePrivate has returned; any failure leaves through the throw
        // above instead.
        return priv;
	}

	public static void main(String[] args) throws KDException {
	}

}
