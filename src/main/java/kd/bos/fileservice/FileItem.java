/*
 * Carries one uploaded file from the request parser to a file service: its name, relative storage
 * path, content stream, and any local temp files behind that stream. Whoever owns it reads the
 * stream and then calls close, which closes the stream and deletes those temp files.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 复杂对象，文件内容、path、文件名。
 */
public class FileItem {

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 文件存储的相对路径。
     */
    private String path;

    /**
     * 数据流
     */
    private InputStream in;

    /**
     * 临时文件，以UploadFile为例，当字节流超过100K时，会在本地生成一个文件，用以存取字节流数据，只传递InputStream会导致无法删除本地文件，因此在close时一并删除。
     */
    private File[] tempFiles;
    
    /**
     * Defaults to false, so an existing file is overwritten; the parser changes it only when the
     * request carries the matching form field.
     */
    private boolean createNewFileWhenExists = false;
    /**
     * Closes the stream before deleting temp files, since the stream may read from one of them; a
     * failed close is ignored so deletion still runs.
     */
    public void close() {
        if (in != null){
            try {
                in.close();
            } catch (IOException e){
                // 关闭失败时忽略，继续删除临时文件
            }
        }
        deleteTempFiles();
    }
    private void deleteTempFiles(){
        if (tempFiles != null){
            for (File temp : tempFiles){
                if (temp != null && temp.exists()){
                    temp.delete();
                }
            }
        }
    }
    
    public FileItem(String fileName, String path, InputStream is){
        this.fileName = fileName;
        this.path = path;
        this.in = is;
    }
    
    public void setTempFiles(File[] tmpFiles){
        this.tempFiles = tmpFiles;
    }
    public InputStream getInputStream(){
        return this.in;
    }
    public String getFileName(){
        return this.fileName;
    }
    public String getPath(){
        return this.path;
    }
    /**
     * 当文件存在时，是否创建文件副本，不选择的化，直接覆盖
     */
    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
