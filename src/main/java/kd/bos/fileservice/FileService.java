/*
 * Defines what a file storage backend offers: uploading FileItems and getting back relative
 * addresses, then downloading, previewing, streaming and deleting by those addresses.
 * FileServiceFactory supplies the implementations.
 */
package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 文件操作服务接口
 */
public interface FileService {
    /**
     * 文件上传允许的最大值
     * 
     */
    public int getMaxUploadSize();

    /**
     * 文件上传
     * @param fileItem 上传的文件内容
     * @return 返回文件的相对地址。不带文件服务器url前缀。
     */
    public String upload(FileItem fileItem);

    /**
     * 文件上传
     * @param fileItem 待上传的文件内容
     * @return 文件在文件服务器中的相对地址
     */
    public List<String> upload(FileItem[] fileItem);

    /**
     * The two download overloads differ only in where the bytes go: a plain output stream or a
     * servlet response.
     */
    public void download(String path, OutputStream outputStream, String action);

    public void download(String path, HttpServletResponse response, String action);

    /**
     * 预览文件内容。
     * 
     * @param path 文件在文件服务器分区的相对地址
     */
    public Map<String, Object> preview(String path, String extParam, String action);
    /**
     * 删除已生成的预览文件
     */
    public void removePreview(String path);
    
    /**
     * 获取文件的输入流。
     */
    public InputStream getInputStream(String path);

    /**
     * 文件删除
     */
    public void delete(String path);

    /**
     * Batch downloads follow the single-file pair but take a BatchDownloadRequest instead of one
     * path.
     */
    public void batchDownload(BatchDownloadRequest bdr, OutputStream outputStream, String action);
    
    public void batchDownload(BatchDownloadRequest bdr, HttpServletResponse response, String action);
}
