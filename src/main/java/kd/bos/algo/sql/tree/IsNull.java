/*
 * Models the SQL test "x IS NULL": the child may be of any type, the node reports a boolean, sql()
 * appends " IS NULL" to the child's text, and compile() wraps the compiled child in an IsNullCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.IsNullCalc;

public class IsNull extends UnaryExpr {

	public IsNull(Optional<NodeLocation> location, Expr child) {
		super(location, child, AnyType.instance);
	}

	@Override
	public String sql() {
		return children[0].sql() + " IS NULL";
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitIsNull(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new IsNullCalc(compileChild(context, 0));
	}

}
