/*
 * A leaf of UnknownType whose SQL text is a question mark. Compiling it always throws, so it must
 * be replaced by a value node before the tree is compiled.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * A bare "?" mark with no position.
 */
public class Question extends LeafExpr {

	public Question(Optional<NodeLocation> location) {
		super(location);
	}

	@Override
	public DataType getDataType() {
		return DataType.UnknownType;
	}

	@Override
	public String sql() {
		return "?";
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitQuestion(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		throw new AlgoException("Question mark is not bound.");
	}
}
