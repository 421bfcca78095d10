/*
 * Thin service over an OpenStack Swift account used as the Ceph back end, mapping buckets to
 * containers and data to stored objects. One process-wide instance is built lazily from three
 * system properties. It holds an account whose HTTP client draws from a pooled connection manager.
 * CephResourceRecycle reaches that manager and the account through package-private getters to
 * prune idle connections and expired containers.
 */
package kd.bos.algo.storage.ceph;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.javaswift.joss.client.factory.AccountConfig;
import org.javaswift.joss.client.factory.AccountFactory;
import org.javaswift.joss.client.factory.AuthenticationMethod;
import org.javaswift.joss.model.Account;
import org.javaswift.joss.model.Container;
import org.javaswift.joss.model.StoredObject;

/** 基于 java swift 的实现 */
public class CephStorageServiceSwift implements ICephStorageService {

	private static String username = null;
	private static final String CONFIGKEY_PRE = "algo.storage.ceph.";
	public static final String CONFIGKEY_USER = CONFIGKEY_PRE+"user";
	public static final String CONFIGKEY_KEY = CONFIGKEY_PRE+"key";
	public static final String CONFIGKEY_URL = CONFIGKEY_PRE+"url";
	private Account account;
	/**
	 * volatile so that the double-checked creation in getInstance publishes a fully built instance
	 * to other threads.
	 */
	private static volatile CephStorageServiceSwift instance;
	private PoolingClientConnectionManager connectionManager;

	/**
	 * 初始化
	 */
	public static  CephStorageServiceSwift getInstance() {
		if(null == instance) {
			synchronized (CephStorageServiceSwift.class) {
				if(null == instance) {
					instance = new CephStorageServiceSwift();
				}
			}
		}
		return instance;
	}

	private CephStorageServiceSwift() {
		AccountConfig config = new AccountConfig();
		username = System.getProperty(CONFIGKEY_USER);
		String password = System.getProperty(CONFIGKEY_KEY);
		String authUrl = System.getProperty(CONFIGKEY_URL);
		// All three settings are required; a missing one fails construction and, through
		// getInstance, every caller that needs the service.
		if(username == null || password == null || authUrl == null) {
			throw new KDException(BosErrorCode.hbaseRead,"Not yet config ceph of user/pass/url ");
		}
		config.setUsername(username);
		config.setPassword(password);
		config.setAuthUrl(authUrl);
		config.setAuthenticationMethod(AuthenticationMethod.BASIC);
		// The manager must exist before getHttpClient runs, because the client is built on it.
		connectionManager = initConnectionManager();
		// Socket reads time out after 10000 ms and connection attempts after 3000 ms.
		account = new AccountFactory(config)
		.setHttpClient(getHttpClient(10000,3000))
		.createAccount();
	}

	/**
	 * 删除存储器
	 * 
	 * @param containerName
	 *            删除的存储器名称
	 * @return 是否删除成功,true/false
	 */
	@Override
	public boolean deleteBucket(String containerName){
		Container container = account.getContainer(containerName);
		// Objects are removed one by one before the container itself is deleted.
		List<String> ls = getContent(containerName);
		if(ls.isEmpty()) {
			container.delete();
		}else {
			for (String str : ls) {
				deleteObject(containerName,str);
			}
			container.delete();
		}
		// Success is judged by checking existence again, not by the results of the delete calls.
		if (container.exists()) {
			return false;
		}else {
			return true;
		}
	}

	/**
	 * 检测存储器对象是否存在
	 * 
	 * @param containerName
	 *            存储器名称
	 * @return 是否存在,true/false
	 */
	@Override
	public boolean isBucketExists(String containerName) {
		Container container = account.getContainer(containerName);
		return container.exists();
	}

	/**
	 * 创建容器
	 * 
	 * @param containName
	 *            容器名称
	 */
	@Override
	public void createBucket(String containName){
		Container container = account.getContainer(containName);
		container.create();
	}

	/**
	 * save Data.
	 * @param containerName
	 * @param objectName
	 * @param bs
	 * @return
	 */
	@Override
	public boolean saveData(String containerName, String objectName,byte[] bs) {
		// The whole value is uploaded from memory in one call; the method reports true whenever
		// the upload returns without throwing.
		ByteArrayInputStream input = new ByteArrayInputStream(bs);
		Container container = account.getContainer(containerName);
		StoredObject object = container.getObject(objectName);
		object.uploadObject(input);
		try {
			input.close();
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.cephWrite);
		}
		return true;

	}

	@Override
	public InputStream getObject(String containerName, String objectName) {
		Container container = account.getContainer(containerName);
		StoredObject object = container.getObject(objectName);
		// The caller owns the returned stream and must close it.
		return object.downloadObjectAsInputStream();
	}

	private List<String> getContent(String containerName) {
		List<String> list = new ArrayList<String>();
		Container container = account.getContainer(containerName);
		Collection<StoredObject> objects = container.list();
		for (StoredObject currentObject : objects) {
			list.add(currentObject.getName());
		}
		return list;
	}

	private boolean deleteObject(String containerName, String objectName) {
		Container container = account.getContainer(containerName);
		StoredObject object = container.getObject(objectName);
		object.delete();
		// Reports success by checking that the object is gone; deleteBucket ignores this result.
		return !object.exists();
	}
	
	 private HttpClient getHttpClient(int SocketTimeOutMillis,
				int connectionTimeOutMillis) {
			HttpClient cli = new DefaultHttpClient(connectionManager);
			HttpParams htp = cli.getParams();
			HttpConnectionParams.setSoTimeout(htp, SocketTimeOutMillis);
			HttpConnectionParams.setConnectionTimeout(htp, connectionTimeOutMillis);
			return cli;
		}

		private PoolingClientConnectionManager initConnectionManager() {
			PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
			// At most 400 pooled connections overall and 200 for any single route.
			connectionManager.setMaxTotal(400);
			connectionManager.setDefaultMaxPerRoute(200);
			return connectionManager;
		}

		/**
		 * Package-private; CephResourceRecycle uses it to list containers and read their objects.
		 */
		Account getAccount() {
			return account;
		}

		PoolingClientConnectionManager getConnectionManager() {
			return connectionManager;
		}
}
