/*
 * Pairs an expression with a sort direction: sql() appends the direction name, so x with DESC
 * gives "x DESC", and compile() returns a NotSupportCalc naming this class instead of evaluating
 * the key.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;

public class SortOrder extends UnaryExpr {

	/**
	 * Set once by the constructor; read by getSortDirect and by sql().
	 */
	private SortDirect direct;

	public SortOrder(Optional<NodeLocation> location, Expr child, SortDirect direct) {
		super(location, child, AnyType.instance);
		this.direct = direct;
	}

	public SortDirect getSortDirect() {
		return direct;
	}

	@Override
	public String sql() {
		return children[0].sql() + " " + direct.name();
	}

	@Override
	public DataType getDataType() {
		return null;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitSortOrder(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new NotSupportCalc(getClass().getName());
	}

}
