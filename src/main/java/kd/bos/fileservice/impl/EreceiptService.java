/*
 * Configures the generic file service for e-receipts: it passes the TCP and HTTP address keys and
 * an upload timeout (default 10, overridable by ereceipt.upload.timeout) to the superclass,
 * switches authentication on, and supplies credentials and a maximum upload size from system
 * properties.
 */
package kd.bos.fileservice.impl;

public class EreceiptService extends AbstractFileService {

	
	 public static String fileServerHttpUrlKey = "ereceipt.url";
	
	private static String fileServerTcpUrlKey  = "ereceipt.tcpUrl";
	
	private static String fileServerauthUserKey = "ereceipt.authuser";
	private static String fileServerauthPassKey = "ereceipt.authpass";
	private static int default_uploadTimeout = 10;
	
	private static int getUploadTimeout() {
		String s = System.getProperty("ereceipt.upload.timeout");
		if (s != null) {
			return Integer.parseInt(s);
		}
		return default_uploadTimeout;
	}
	
	
	public EreceiptService() {
		super(fileServerTcpUrlKey, fileServerHttpUrlKey, getUploadTimeout());
	}


	@Override
	protected boolean needAuth() {
		return true;
	}


	@Override
	protected String authUserName() {
		// Returns null when the property is unset.
		return System.getProperty(fileServerauthUserKey);
	}


	@Override
	protected String authPassWord() {
		return System.getProperty(fileServerauthPassKey);
	}
	
	@Override
	public String getTicket() {
		return super.getTicket();
	}


	@Override
	public int getMaxUploadSize(){
		// This key starts with ereceiptServer rather than ereceipt; the default is 52428800.
		return Integer.valueOf(System.getProperty("ereceiptServer.maxFileSize","52428800"));
	}
	
}
