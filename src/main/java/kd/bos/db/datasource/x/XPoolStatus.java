/*
 * Holds a labelled snapshot of connection-pool counts. Adapters in this package fill it through
 * package-private setters. Callers can sum several snapshots with addup and print the result with
 * toString.
 */
package kd.bos.db.datasource.x;

public class XPoolStatus {
    /**
     * The label printed before the counts; addup never changes it.
     */
    private String msg;
    private int active;
    private int idle;
    private int maxTotal;
    private int maxIdle;
    private int waitCount;
    private long createdCount;
    private long destroyedCount;
    private long borrowedCount;
    private long returnedCount;

    public XPoolStatus(String msg) {
        this.msg = msg;
    }

    /**
     * Adds each count of xps to the matching field of this one. Adapters store -1 for figures they
     * cannot supply, so summing two such statuses into a fresh one gives -2 for that field. The
     * int fields wrap silently on overflow.
     */
    public void addup(XPoolStatus xps) {
        this.active += xps.active;
        this.idle += xps.idle;
        this.maxTotal += xps.maxTotal;
        this.maxIdle += xps.maxIdle;
        this.waitCount += xps.waitCount;
        this.createdCount += xps.createdCount;
        this.destroyedCount += xps.destroyedCount;
        this.borrowedCount += xps.borrowedCount;
        this.returnedCount += xps.returnedCount;
    }

    /**
     * These setters are package-private, so only adapters in this package fill in counts.
     */
    void setActive(int active) {
        this.active = active;
    }

    void setIdle(int idle) {
        this.idle = idle;
    }

    void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    void setWaitCount(int waitCount) {
        this.waitCount = waitCount;
    }

    void setCreatedCount(long createdCount) {
        this.createdCount = createdCount;
    }

    void setDestroyedCount(long destroyedCount) {
        this.destroyedCount = destroyedCount;
    }

    void setBorrowedCount(long borrowedCount) {
        this.borrowedCount = borrowedCount;
    }

    void setReturnedCount(long returnedCount) {

        this.returnedCount = returnedCount;
    }

    public int getActive() {
        return active;
    }

    public int getIdle() {
        return idle;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public long getCreatedCount() {
        return createdCount;
    }

    public long getDestroyedCount() {
        return destroyedCount;
    }

    public long getBorrowedCount() {
        return borrowedCount;
    }

    public long getReturnedCount() {
        return returnedCount;
    }

    public int getWaitCount() {
        return waitCount;
    }

    @Override
    public String toString() {
        // Prints msg followed by every count, e.g. "p POOL{active:2,idle:3,maxTotal:5,...}".
        StringBuilder sb = new StringBuilder(msg + " POOL{");
        sb.append("active:").append(this.active);
        sb.append(",idle:").append(this.idle);
        sb.append(",maxTotal:").append(this.maxTotal);
        sb.append(",maxIdle:").append(this.maxIdle);
        sb.append(",waitCount:").append(this.waitCount);
        sb.append(",createdCount:").append(this.createdCount);
        sb.append(",destroyedCount:").append(this.destroyedCount);
        sb.append(",borrowedCount:").append(this.borrowedCount);
        sb.append(",returnedCount:").append(this.returnedCount);
        sb.append('}');
        return sb.toString();
    }
}
