/*
 * Represents a value taken out of another expression. The source expression is the first child and
 * the extraction is the second, and both accept any type. Its SQL text joins the two with a dot,
 * e.g. children a and b give "a.b". It cannot be compiled.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class UnresolvedExtractValue extends Expr {

	public UnresolvedExtractValue(Optional<NodeLocation> location, Expr child, Expr extraction) {
		super(location, new Expr[] { child, extraction }, new DataType[] { AnyType.instance, AnyType.instance });
	}

	@Override
	public String sql() {
		return children[0].sql() + "." + children[1].sql();
	}

	@Override
	public DataType getDataType() {
		return null;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		throw new AlgoException("Don't call me.");
	}
}
