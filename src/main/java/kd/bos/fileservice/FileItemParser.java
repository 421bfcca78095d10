/*
 * Turns a multipart HTTP upload into one FileItem with Commons FileUpload. Large parts spill to
 * files in a temp directory that is created on demand, and the spilled files are attached to the
 * FileItem so its close deletes them. The url form field becomes the path, createNewFileWhenExists
 * sets the copy flag, and the file part supplies the name and stream.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件分析工具类
 */
public class FileItemParser {

    private static Logger logger = LoggerFactory.getLogger(FileItemParser.class);
    private static String uploadTempDir = System.getProperty("java.io.tmpdir") + "/ierpupload";

    /**
     * 解析http请求获取文件上传内容
     * 
     * @param request 请求
     * @return 文件内容
     */
    public static FileItem parseHttpRequest(HttpServletRequest request) {
    	return parseHttpRequest(request, uploadTempDir);
    }
    
    /**
     * 使用指定的临时目录解析http请求获取文件上传内容，目录不存在时自动创建。
     * 
     * @param request 请求
     * @param uploadTempDir 上传临时目录
     * @return 文件内容
     */
    public static FileItem parseHttpRequest(HttpServletRequest request, String uploadTempDir) {
	DiskFileItemFactory factory = new DiskFileItemFactory();
	// Parts of up to 100 * 1024 = 102400 bytes stay in memory and leave no temp file behind.
	factory.setSizeThreshold(100 * 1024); // 设置内存缓冲区
	Path tmpPath = new File(uploadTempDir).toPath();
	if (!Files.exists(tmpPath)) {
	    try {
		Files.createDirectories(tmpPath);
	    } catch (Exception e) {
		logger.error("createDirectories error", e);
		throw new KDException(e, BosErrorCode.createDirectoryFailed, "can't create directory, path:'" + uploadTempDir + "'");
	    }
	}
	factory.setRepository(tmpPath.toFile()); // 设置上传文件的临时目录
	ServletFileUpload upload = new ServletFileUpload(factory);
	Iterator<org.apache.commons.fileupload.FileItem> its;
	List<File> tmpFiles = new ArrayList<>();
	try {
	    @SuppressWarnings("unchecked")
	    List<org.apache.commons.fileupload.FileItem> items = upload.parseRequest(request);
	    its = items.iterator();
	    String filename = null;
	    String path = null;
	    String createNewFileWhenExists = null;
	    InputStream is = null;
	    while (its.hasNext()) {
		org.apache.commons.fileupload.FileItem item = its.next();
		// Only parts that spilled to disk have an existing store location; in-memory parts are
		// skipped, so the list may stay empty.
		if (item instanceof DiskFileItem){
		    File tmp = ((DiskFileItem) item).getStoreLocation();
		    if (tmp != null && tmp.exists()){
			tmpFiles.add(tmp);
		    }
		}
		if (item.isFormField()) {
		    String fieldname = item.getFieldName();
		    if (fieldname.equals("url")) {
			path = item.getString("UTF-8");
		    }
		    else if (fieldname.equals("createNewFileWhenExists")){
			createNewFileWhenExists = item.getString("UTF-8").trim();
		    }
		} else {
		    // With several file parts, each earlier stream is closed and only the last part's name
		    // and stream are kept.
		    if (is != null) {
			is.close();
		    }
		    is = item.getInputStream();
		    filename = item.getName();
		    // Some clients send a full client path; backslashes become slashes and only the text
		    // after the last slash is kept, e.g. C:\docs\a.txt becomes a.txt.
		    filename = filename.replaceAll("\\\\", "/");
		    int index = -1;
		    if ((index = filename.lastIndexOf("/")) != -1) {
			filename = filename.substring(index + 1);
		    }
		}
	    }
	    FileItem fileItem = new FileItem(filename, path, is);
	    if (!tmpFiles.isEmpty()){
		fileItem.setTempFiles(tmpFiles.toArray(new File[tmpFiles.size()]));
	    }
	    // Boolean.valueOf gives true only for "true" in any letter case, so any other value sets
	    // false; with no field the default stays.
	    if (createNewFileWhenExists != null){
		fileItem.setCreateNewFileWhenExists(Boolean.valueOf(createNewFileWhenExists));
	    }
	    return fileItem;
	} catch (Exception e) {
	    throw new KDException(e, BosErrorCode.uploadFailed, "parse HttpRequest FileItem error.");
	}
    }

}
