/*
 * A numbered placeholder leaf. Its type stays UnknownType and its SQL text is always a single
 * question mark.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * A "?" placeholder; position counts the placeholders of the text from 0.
 */
public class Parameter extends LeafExpr {

	private final int position;

	public Parameter(Optional<NodeLocation> location, int position) {
		super(location);
		this.position = position;
	}

	public int getPosition() {
		return position;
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
		return visitor.visitParameter(this, context);
	}

	/**
	 * Compiling always fails; position 2, for example, gives "Parameter 2 is not bound." So every
	 * Parameter has to be replaced by a value node before the tree is compiled.
	 */
	@Override
	public Calc compile(CompileContext context) {
		throw new AlgoException("Parameter " + position + " is not bound.");
	}
}
