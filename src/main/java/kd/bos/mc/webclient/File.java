/*
 * Holds one entry of a WebClientFiles list: its name, file server path, server type, destination
 * path and whether it needs updating. MCApiUtil.getWebClientFiles fills one from each map in the
 * files list; needUpdate is false unless set.
 */
package kd.bos.mc.webclient;

public class File {
	String name;
	String fileServerPath;
	String serverType;
	String destPath;
	boolean needUpdate;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFileServerPath() {
		return fileServerPath;
	}
	public void setFileServerPath(String fileServerPath) {
		this.fileServerPath = fileServerPath;
	}
	public String getServerType() {
		return serverType;
	}
	public void setServerType(String serverType) {
		this.serverType = serverType;
	}
	public String getDestPath() {
		return destPath;
	}
	public void setDestPath(String destPath) {
		this.destPath = destPath;
	}
	public boolean isNeedUpdate() {
		return needUpdate;
	}
	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}
}
