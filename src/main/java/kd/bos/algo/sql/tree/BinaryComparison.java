/*
 * Base for two-operand comparisons whose input types are chosen by each subclass and whose result
 * type is boolean.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

public abstract class BinaryComparison extends BinaryOperator{
    public BinaryComparison(Optional<NodeLocation> location, Expr left, Expr right, DataType leftInputType, DataType rightInputType) {
        super(location, left, right, leftInputType, rightInputType);
    }

    @Override
    public DataType getDataType() {
        return DataType.BooleanType;
    }
}
