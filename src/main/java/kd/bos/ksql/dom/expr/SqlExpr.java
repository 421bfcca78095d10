/*
 * Root of the expression tree. Each subclass passes one of the kind codes below to the protected
 * constructor, so code can switch on type instead of using instanceof.
 */
package kd.bos.ksql.dom.expr;

import kd.bos.ksql.dom.SqlObject;

/**
 * Base of every expression; type tells the kind.
 */
public abstract class SqlExpr extends SqlObject {
    public static final int BINARY_OP = 0;
    public static final int IDENTIFIER = 1;
    public static final int CHAR = 2;
    public static final int NCHAR = 3;
    public static final int INT = 4;
    public static final int LONG = 5;
    public static final int DOUBLE = 6;
    public static final int NULL = 7;
    public static final int DATETIME = 8;
    public static final int AGGREGATE = 9;
    public static final int METHOD_INVOKE = 10;
    public static final int IN_LIST = 11;
    public static final int IN_SUBQUERY = 12;
    public static final int EXISTS = 13;
    public static final int NOT = 14;
    public static final int BETWEEN = 15;
    public static final int CASE = 16;
    public static final int QUERY = 17;
    public static final int ALL_COLUMN = 18;
    public static final int VARIANT_REF = 19;
    public static final int PRIOR_IDENTIFIER = 20;
    public static final int NEGATIVE = 21;
    /**
     * Public and mutable. Once it is changed after construction, nothing ties it back to the
     * node's actual subclass.
     */
    public int type;
    protected SqlExpr(int type) {
    this.type = type;
    }
}
