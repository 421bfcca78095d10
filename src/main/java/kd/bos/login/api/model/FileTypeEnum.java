/*
 * Maps an extension with its leading dot, ".css" or ".js", to a constant; lookup is exact,
 * case-sensitive, and returns null otherwise.
 */
package kd.bos.login.api.model;

public enum FileTypeEnum{
	CSS(".css"),
	JS(".js");
	
	String fileType;
	
	FileTypeEnum(String fileTypeParameter){
		this.fileType = fileTypeParameter;
	}
	
	public static FileTypeEnum getFileTypeEnumByFileType(String fileType){
		FileTypeEnum fileTypeEnum = null;
		for(FileTypeEnum tempEnum : values()){
			if(tempEnum.fileType.equals(fileType)){
				fileTypeEnum = tempEnum;
				break;
			}
		}
		return fileTypeEnum;
	}
}
