/*
 * Keeps files under one local base directory, mapping each url to a path by appending it to that
 * directory after a slash. The constructor picks the base directory and recreates it. Every file
 * or directory made through createDirectory or create is registered for deletion when the JVM
 * exits, so the storage lasts one process at most.
 */
package kd.bos.algo.storage.local;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.algo.storage.FileSystemStorage;

public class LocalStorage implements FileSystemStorage {


    private static String configKeyPrefix = "algo.storage.local.";

    private String baseFilePath = null;

    public LocalStorage() {
        // The base directory comes from the system property algo.storage.local.path. Otherwise it
        // is the directory "datasetcache" in the temp dir, with backslashes turned into slashes.
        String baseFilePath = System.getProperty(configKeyPrefix+"path");
        if(baseFilePath == null){
            baseFilePath = System.getProperty("java.io.tmpdir").replace('\\', '/') + "/datasetcache";
        }
        File baseFile = new File(baseFilePath);
        // File.delete removes only a plain file or an empty directory, so a non-empty base
        // directory survives this step and mkdirs then reuses it.
        if(baseFile.exists()){
            baseFile.delete();
        }
        baseFile.mkdirs();
        this.baseFilePath = baseFilePath;
    }

    @Override
    public boolean createDirectory(String url, long timeout) throws IOException {
        String fullPath = baseFilePath  +"/" + url;
        File file = new File(fullPath);
        // mkdirs returns false when the directory already exists, so false does not always mean
        // failure.
        boolean r = file.mkdirs();
        file.deleteOnExit();
        return r;
    }

    @Override
    public OutputStream create(String url, long timeout) throws IOException {
        String fullPath = baseFilePath  +"/" + url;
        File file = new File(fullPath);
        // 确保目录存在
        file.getParentFile().mkdirs();
        file.deleteOnExit();
        // FileOutputStream truncates an existing file at this path rather than appending to it.
        return new FileOutputStream(file);
    }

    @Override
    public InputStream open(String url) throws IOException {
        String fullPath = baseFilePath  +"/" + url;
        return new FileInputStream(fullPath);
    }

    @Override
    public boolean exists(String url) {
        String fullPath = baseFilePath  +"/" + url;
        File file = new File(fullPath);
        return file.exists();
    }

    @Override
    public boolean delete(String url) {
        String fullPath = baseFilePath  +"/" + url;
        File file = new File(fullPath);
        return delete(file);
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory. The
     * result reports only whether the top-level entry was removed.
     */
    private boolean delete(File file){
        if(file.isDirectory()){
            for(File child : file.listFiles()){
                delete(child);
            }
        }
        return file.delete();
    }

    @Override
    public String getName() {
        return "localfile";
    }
}
