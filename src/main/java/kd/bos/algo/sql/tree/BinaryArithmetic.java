/*
 * Base for numeric two-operand operators: both inputs are declared NumericType, and the result
 * type is derived from the types of the two children.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.datatype.UnknownType;

public abstract class BinaryArithmetic extends BinaryOperator
{
    public BinaryArithmetic(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right, NumericType.instance, NumericType.instance);
    }

    @Override
    public DataType getDataType() {
        DataType type0 = children[0].getDataType();
        DataType type1 = children[1].getDataType();
        // A side counts as untyped when its type is a NullType, AnyType or UnknownType.
        boolean // left
                b0 = (type0 instanceof NullType || type0 instanceof AnyType || type0 instanceof UnknownType),
                b1 = (type1 instanceof NullType || type1 instanceof AnyType || type1 instanceof UnknownType)
        ;
        // An untyped left side defers to the right side's type, so NULL + x takes x's type; if
        // both sides are untyped, the right type is returned as is.
        if (b0) {
            return type1;
        }
        if (b1) {
            return type0;
        }
        // Both sides are concrete here and are cast to NumericType, so a non-numeric operand type
        // raises ClassCastException; otherwise the two are combined by computeCompatibleDown.
        return NumericType.computeCompatibleDown(
                (NumericType)children[0].getDataType(), (NumericType)children[1].getDataType());
    }
}
