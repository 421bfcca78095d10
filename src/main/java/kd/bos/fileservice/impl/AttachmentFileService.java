/*
 * Configures the generic file service for attachments: it passes the superclass the
 * system-property keys for the TCP, HTTP and preview addresses plus an upload timeout, and reads
 * its maximum upload size from attachmentServer.maxFileSize.
 */
package kd.bos.fileservice.impl;

public class AttachmentFileService extends AbstractFileService {

	
	private static String fileServerHttpUrlKey = "attachmentServer.url";
	
	private static String fileServerTcpUrlKey  = "attachmentServer.tcpUrl";
	
	private static String fileServerPreviewUrlKey="yunpan.previewUrl";
	
	private static int default_uploadTimeout = 60;
	
	/**
	 * An unset property falls back to 60; a non-numeric one throws NumberFormatException.
	 */
	private static int getUploadTimeout() {
		String s = System.getProperty("attachmentServer.upload.timeout");
		if (s != null) {
			return Integer.parseInt(s);
		}
		return default_uploadTimeout;
	}
	
	
	public AttachmentFileService() {
		super(fileServerTcpUrlKey, fileServerHttpUrlKey,fileServerPreviewUrlKey, getUploadTimeout());
	}
	@Override
    public int getMaxUploadSize(){
        return Integer.valueOf(System.getProperty("attachmentServer.maxFileSize","52428800"));
    }
}
