/*
 * Unchecked exception thrown when an audit item exceeds its cost thresholds.
 */
package kd.bos.audit;

/**
 * 耗时超标异常
 */
public class OverCostException extends RuntimeException {

    private static final long serialVersionUID = 3525185143838043811L;
    
    public OverCostException(String msg) {
        super(msg, null);
    }

}
