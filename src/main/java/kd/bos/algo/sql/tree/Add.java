/*
 * Addition node: a numeric binary arithmetic whose result type comes from BinaryArithmetic,
 * dispatched to visitAdd, and compiled into an AddCalc from the compiled left and right operands
 * in that order.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.AddCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class Add extends BinaryArithmetic

{
    public Add(Optional<NodeLocation> location, Expr left, Expr right) {
        super(location, left, right);
        operator = "+";
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitAdd(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return new AddCalc(compileChild(context, 0), compileChild(context, 1));
    }
}
