/*
 * String comparison that prints in function form and compiles into an EndsWithCalc over its two
 * children.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.EndsWithCalc;

public class EndsWith extends StringComparison {

	public EndsWith(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right);
	}
	
	@Override
	public String sql() {
		// Function form rather than infix, e.g. ENDSWITH(a,b).
		return "ENDSWITH(" + joinChildrenSql(children) + ")";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		return new EndsWithCalc(compileChild(context, 0), compileChild(context, 1));
	}
}
