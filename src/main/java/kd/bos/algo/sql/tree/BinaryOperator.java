package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

/**
 * Infix operator; subclasses set <code>operator</code> to the text printed between the operands.
 */
public abstract class BinaryOperator extends BinaryExpr {

	protected String operator;

	public BinaryOperator(Optional<NodeLocation> location, Expr left, Expr right, DataType leftInputType,
			DataType rightInputType) {
		super(location, left, right, leftInputType, rightInputType);
	}

	public String getOperator() {
		return operator;
	}

	@Override
	public String sql() {
		return "(" + children[0].sql() + operator + children[1].sql() + ")";
	}
}
