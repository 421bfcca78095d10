package kd.bos.dlock;

/**
 * A lock held now: its path and its holder (instance/thread#id).
 */
public class DLockInfo {

    private final String path;
    private final String owner;

    DLockInfo(String path, String owner) {
        this.path = path;
        this.owner = owner;
    }

    @Override
    public String toString() {
        return path + " owner=" + owner;
    }
}
