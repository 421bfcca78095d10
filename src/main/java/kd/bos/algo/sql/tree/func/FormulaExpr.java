/*
 * Expression node for a named formula function call whose result type is fixed when it is built
 * rather than derived from its arguments. sql renders it as name(arg, ...). compile turns the
 * children into calculators and passes them, with the name and result type, to FormulaCalc, which
 * evaluates the call through the formula engine.
 */
package kd.bos.algo.sql.tree.func;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.func.calc.FormulaCalc;

/**
 * FormulaExpr. <br>
 */
public class FormulaExpr extends Expr {
	private String name;
	private DataType resultType;

	/**
	 * No-argument form: passes null children and null input types to Expr.
	 */
	public FormulaExpr(String name,DataType resultType) {
		super(Optional.empty(), (Expr[])null, null);
		this.name = name;
		this.resultType = resultType;
	}

	public FormulaExpr(String name,Expr[] children,DataType[] inputTypes,DataType resultType) {
		super(Optional.empty(), children, inputTypes);
		this.name = name;
		this.resultType = resultType;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return resultType;
	}

	public String sql() {
		return name + "(" + joinChildrenSql(getChildren().toArray(new Expr[0])) + ")";
	}

	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	public Calc compile(CompileContext context) {
		return new FormulaCalc(compileChildren(context),name,resultType);
	}
}
