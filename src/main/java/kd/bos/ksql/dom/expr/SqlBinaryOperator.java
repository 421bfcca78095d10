/*
 * Integer codes stored in SqlBinaryOpExpr.operator to tell which binary operator a node holds. The
 * class holds only constants, and its private constructor keeps it from being instantiated.
 */
package kd.bos.ksql.dom.expr;

/**
 * Operator codes of SqlBinaryOpExpr.
 */
public class SqlBinaryOperator {
    public static final int Add = 0;
    public static final int As = 1;
    public static final int Assignment = 2;
    public static final int BitwiseAnd = 3;
    public static final int BitwiseOr = 4;
    public static final int BitwiseXor = 5;
    /**
     * The codes are not contiguous. 6 and 17 have no constant, and NotLike, IsNot, Concat and
     * Escape jump to 40 through 43. Code that switches on these values must not assume a dense
     * range.
     */
    public static final int BooleanAnd = 7;
    public static final int BooleanOr = 8;
    public static final int Divide = 9;
    public static final int Equality = 10;
    public static final int GreaterThan = 11;
    public static final int GreaterThanOrEqual = 12;
    public static final int Is = 13;
    public static final int LessThan = 14;
    public static final int LessThanOrEqual = 15;
    public static final int LessThanOrGreater = 16;
    public static final int Like = 18;
    public static final int RightShift = 19;
    /**
     * Dot joins a qualifier to a name, so table.column is a Dot node with two identifier operands.
     */
    public static final int Dot = 20;
    public static final int Modulus = 21;
    public static final int Multiply = 22;
    public static final int NotEqual = 23;
    public static final int NotLessThan = 24;
    public static final int NotGreaterThan = 25;
    public static final int Subtract = 26;
    public static final int Union = 27;
    public static final int NotLike = 40;
    public static final int IsNot = 41;
    public static final int Concat = 42;
    public static final int Escape = 43;
    private SqlBinaryOperator() {
    }
}
