/*
 * Holds the limits one audit item is checked against: call count, total milliseconds and largest
 * single call in milliseconds, plus whether to warn immediately and whether to then throw. A limit
 * of zero or below turns that check off, so the no-argument constructor gives a threshold that
 * never fires. Setters change the object in place, and CostItem.copy shares the instance, so a
 * change reaches every copy.
 */
package kd.bos.audit;

import java.io.Serializable;

public class CostThreshold implements Serializable {

    private static final long serialVersionUID = 7982666980809602103L;
    private int times;
    private long costs;
    private long maxCost;
    private boolean warnningImmediately;// 是否立即触发告警
    private boolean throwException;// 是否抛出异常
    
    public CostThreshold() {
        this(0, 0, 0, false, false);
    }
    
    public CostThreshold(int times, long costs, long maxCost, boolean warnningImmediately, boolean throwException) {
        this.times = times;
        this.costs = costs;
        this.maxCost = maxCost;
        this.warnningImmediately = warnningImmediately;
        this.throwException = throwException;
    }
    
    /**
     * Only positive values enable a check; negative values act like zero.
     */
    public boolean withTimes() { 
        return times > 0;
    }
    
    public boolean withCosts() {
        return costs > 0;
    }
    
    public boolean withMaxCost() {
        return maxCost > 0;
    }
    
    public void setTimes(int times) {
        this.times = times;
    }

    public void setCosts(long costs) {
        this.costs = costs;
    }

    public void setMaxCost(long maxCost) {
        this.maxCost = maxCost;
    }

    public void setWarnningImmediately(boolean warnningImmediately) {
        this.warnningImmediately = warnningImmediately;
    }

    public void setThrowException(boolean throwException) {
        this.throwException = throwException;
    }
    
    public int getTimes() {
        return times;
    }

    public long getCosts() {
        return costs;
    }

    public long getMaxCost() {
        return maxCost;
    }

    public boolean isWarnningImmediately() {
        return warnningImmediately;
    }

    public boolean isThrowException() {
        return throwException;
    }
    
}
