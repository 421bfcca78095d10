/*
 * Names a child expression for output. SQL renders as "expr AS name", the type is the child's, and
 * compiling returns the child's calc directly, so the alias adds no runtime step.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class Alias extends UnaryExpr {

    private String alias;

    public Alias(Optional<NodeLocation> location, Expr child, String alias) {
        // AnyType as input type lets any child expression be aliased.
        super(location, child, AnyType.instance);
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String sql() {
        return getChild().sql() + " AS " + alias;
    }

    @Override
    public DataType getDataType() {
        return getChild().getDataType();
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitAlias(this, context);
    }

    @Override
    public Calc compile(CompileContext context) {
        return getChild().compile(context);
    }
}
