package kd.bos.dlock;

/**
 * A held lock as the monitor lists it: its path and the id of the DLock holding it.
 */
public class DLockInfo {

	private final String path;
	private final String owner;

	public DLockInfo(String path, String owner) {
		this.path = path;
		this.owner = owner;
	}

	public String getPath() {
		return path;
	}

	public String getOwner() {
		return owner;
	}

	@Override
	public String toString() {
		return "path=" + path + ", owner=" + owner;
	}
}
