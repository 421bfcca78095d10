/*
 * Logical conjunction node that declares both operands as boolean inputs and yields a boolean. It
 * dispatches to visitAnd and compiles both children, left then right, into an AndCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.AndCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class And extends BinaryOperator
{
    public And(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right, DataType.BooleanType, DataType.BooleanType);
        operator = " AND ";
    }

    @Override
    public DataType getDataType() {
        return DataType.BooleanType;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitAnd(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new AndCalc(compileChild(context, 0), compileChild(context, 1));
    }
}
