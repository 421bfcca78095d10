/*
 * Configures the generic file service for images, passing the superclass the TCP and HTTP address
 * keys and an upload timeout that defaults to 60 unless imageServer.upload.timeout overrides it;
 * the upload limit comes from imageServer.maxFileSize, default 52428800.
 */
package kd.bos.fileservice.impl;

public class ImageFileService extends AbstractFileService {
	
	private static String fileServerHttpUrlKey = "imageServer.url";
	
	private static String fileServerTcpUrlKey  = "imageServer.tcpUrl";
	
	private static int default_uploadTimeout = 60;
	
	private static int getUploadTimeout() {
		String s = System.getProperty("imageServer.upload.timeout");
		if (s != null) {
			return Integer.parseInt(s);
		}
		return default_uploadTimeout;
	}
	
	public ImageFileService() {
		super(fileServerTcpUrlKey, fileServerHttpUrlKey, getUploadTimeout());
	}
	
	@Override
    public int getMaxUploadSize(){
        return Integer.valueOf(System.getProperty("imageServer.maxFileSize","52428800"));
    }
}
