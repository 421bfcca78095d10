/*
 * Describes one column chosen from a join: which side it comes from, its name and position there,
 * and its output name.
 */
package kd.bos.algox.core;

import java.io.Serializable;

public class JoinSelectedField implements Serializable {
    private static final long serialVersionUID = -6027970601650721457L;
    /**
     * True for the left input, false for the right.
     */
    public final boolean left;
    public final String fieldName;
    public final int fieldIndex;
    public final String alias;

    public JoinSelectedField(boolean left, String fieldName, int fieldIndex, String alias) {
        this.left = left;
        this.fieldName = fieldName;
        this.fieldIndex = fieldIndex;
        // A null alias falls back to the field name, so the output name is never null unless
        // fieldName is.
        this.alias = alias == null ? fieldName : alias;
    }
}
