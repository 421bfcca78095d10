/*
 * Expression node for the absolute value of one numeric input: it renders as ABS(...), reports its
 * child's type as its own, and compiles to an AbsCalc wrapped around the compiled child.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.calc.AbsCalc;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class Abs extends UnaryExpr {

    public Abs(Optional<NodeLocation> location, Expr input) {
        super(location, input, NumericType.instance);
    }

    @Override
    public String sql() {
        return "ABS(" + this.getChild().sql() + ")";
    }

    @Override
    public DataType getDataType() {
        return getChild().getDataType();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return null;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new AbsCalc(compileChild(context, 0));
    }
}
