/*
 * Lists the file service versions, each tied to a version string that toString returns and
 * getValueOf maps back to its constant.
 */
package kd.bos.fileservice.impl;

/**
 * 文件服务版本
 */
public enum  FileServiceVersion{
    //当前版本
    VERSION1("v1.0");

    private String versionNumber;

    FileServiceVersion(String versionNumber) {
        this.versionNumber=versionNumber;
    }

    @Override
    public String toString() {
        return this.versionNumber;
    }

    /**
     * Linear scan: "v1.0" gives VERSION1, and any unmatched string or null gives null.
     */
    public static FileServiceVersion getValueOf(String versionNumber){
        FileServiceVersion result=null;
        FileServiceVersion[] types=FileServiceVersion.values();
        for(FileServiceVersion type:types){
            if(type.versionNumber.equals(versionNumber)){
                result=type;
            }
        }
        return result;
    }
}
