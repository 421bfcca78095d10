/*
 * Bean for one file entry: ids, name, type, path, a sequence number, and content both as text and
 * as raw bytes; accessors only, with no checks.
 */
package kd.bos.login.api.model;

public class Detail {

	private String entryId;

	private String fileContent;

	private String fileFullPath;

	private String fileName;

	private String fileType;

	private String fID;

	/**
	 * seq is an int, so it reads 0 when never set.
	 */
	private int seq;

	/**
	 * The setter stores and the getter returns the given array itself, so later changes by either
	 * side show through.
	 */
	private byte[] fileBinary;

	public String getEntryId() {
		return entryId;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public String getFileContent() {
		return fileContent;
	}

	public void setFileContent(String fileContent) {
		this.fileContent = fileContent;
	}

	public String getFileFullPath() {
		return fileFullPath;
	}

	public void setFileFullPath(String fileFullPath) {
		this.fileFullPath = fileFullPath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getfID() {
		return fID;
	}

	public void setfID(String fID) {
		this.fID = fID;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public byte[] getFileBinary() {
		return fileBinary;
	}

	public void setFileBinary(byte[] fileBinary) {
		this.fileBinary = fileBinary;
	}
}
