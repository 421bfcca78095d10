/*
 * Describes one aggregate request as an operation code, the field expression it applies to and an
 * optional output alias.
 */
package kd.bos.algox.core;

import java.io.Serializable;

public class AggField implements Serializable {
    private static final long serialVersionUID = 1164909587944204921L;
    /**
     * One of the AggregatorDataSetX codes SUM, COUNT, MAX or MIN.
     */
    public final int func;
    public final String field;
    public final String alias;

    public AggField(int func, String field) {
        this(func, field, null);
    }

    public AggField(int func, String field, String alias) {
        this.func = func;
        this.field = field;
        this.alias = alias;
    }

    public String getFuncName() {
        // The code is used as an array index, so a value outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        return AggregatorDataSetX.funcNames[func];
    }

}
