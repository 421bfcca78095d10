/*
 * Hands out the file service backends for images, attachments and electronic receipts; each call
 * builds a new instance, so nothing is shared between callers.
 */
package kd.bos.fileservice;

import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.fileservice.impl.EreceiptService;
import kd.bos.fileservice.impl.ImageFileService;

public class FileServiceFactory {
    /**
     * 获取图片文件服务
     */
    public static FileService getImageFileService() {
	return new ImageFileService();
    }

    /**
     * 获取附件文件服务
     */
    public static FileService getAttachmentFileService() {
	return new AttachmentFileService();
    }

    public static FileService getEreceiptService() {
	return new EreceiptService();
    }
}
