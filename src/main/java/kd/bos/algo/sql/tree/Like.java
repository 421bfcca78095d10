/*
 * Models the LIKE string test: both operands are string inputs through StringComparison, the
 * result is boolean, and compile() builds a LikeCalc from the compiled left and right children.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.LikeCalc;

/**
 * LIKE表达式
 */
public class Like extends StringComparison {

	public Like(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right);
		this.operator = "LIKE";
	}

	@Override
	public String sql() {
		// Spaces are written here, so a left side "a" and right side "'x%'" render as "a LIKE
		// 'x%'".
		return children[0].sql() + " LIKE " + children[1].sql();
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitLike(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new LikeCalc(compileChild(context, 0), compileChild(context, 1));
	}
	
}
