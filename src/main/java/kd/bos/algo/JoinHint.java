/*
 * Adds a typed nullAsZero setting on top of the generic key-value Hint.
 */
package kd.bos.algo;

/**
 * 连接查询的提示. <br>
 */
public class JoinHint extends Hint {
    private static final String NULL_AS_ZERO = "nullAsZero";

    public void setNullAsZero(boolean nullAsZero) {
        super.put(NULL_AS_ZERO, nullAsZero);
    }

    public boolean isNullAsZero() {
        // A hint on which the flag was never set reads as false.
        return this.getBoolean(NULL_AS_ZERO, false);
    }
}
