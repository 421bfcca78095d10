/*
 * Represents a simple CASE expression as a tree node. The constructors flatten the tested value,
 * the when clauses and an optional else into one child array, with every input type set to
 * AnyType. hasElse tells sql and compile whether the last child is the else branch, so both get
 * the clause count from children.length minus one or two. The result type is worked out lazily
 * through CaseWhenTypes and cached, and compile turns the children into a CaseWhenSimpleCalc or a
 * CaseWhenSimpleWithElseCalc.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CaseWhenSimpleCalc;
import kd.bos.algo.sql.tree.calc.CaseWhenSimpleWithElseCalc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * CASE value WHEN ... THEN ... [ELSE ...] END. Children are laid out as the value expression, the when clauses and,
 * if present, the else expression.
 */
public class CaseWhenSimple extends Expr {

	/**
	 * getDataType reads result types from this array, while sql and compile read the clauses from
	 * children.
	 */
	private CaseWhenClause[] whenClauses;
	/**
	 * Cached result type; null until the first getDataType call.
	 */
	private DataType dataType;
	/**
	 * Package-private and false unless the else constructor ran; it decides whether the last child
	 * is read as the else branch.
	 */
	boolean hasElse;

	public CaseWhenSimple(Optional<NodeLocation> location, Expr valueExpr, CaseWhenClause[] whenClauses) {
		// One AnyType per child, counting the value and each clause, so two clauses give three
		// types.
		super(location, concatExprs(valueExpr, whenClauses), repeatDataTypes(AnyType.instance, whenClauses.length + 1));
		this.whenClauses = whenClauses;
	}

	public CaseWhenSimple(Optional<NodeLocation> location, Expr valueExpr, CaseWhenClause[] whenClauses, Expr elseExpr) {
		// The extra slot is for the else child, so two clauses give four children and four types.
		super(location, concatExprs(valueExpr, whenClauses, elseExpr),
				repeatDataTypes(AnyType.instance, whenClauses.length + 2));
		this.whenClauses = whenClauses;
		this.hasElse = true;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitCaseWhenSimple(this, context);
	}

	private boolean equals(Object v, Object w) {
		if (v == null)
			return w == null;
		if (w == null)
			return false;
		if (v instanceof Comparable<?>) {
			try {
				return ((Comparable<Object>) v).compareTo((Comparable<Object>) w) == 0;
			} catch (Throwable t) {
				throw AlgoException.create("Can't compare %s with %s", t, v.toString(), w.toString());
			}
		}
		throw AlgoException.create("Can't compare %s with %s, not comparable", v.toString(), w.toString());
	}

	@Override
	public DataType getDataType() {
		if (dataType == null) {
			// Computed once, so replacing children after the first call does not change the cached
			// type.
			dataType = CaseWhenTypes.guessDataType(this, whenClauses, hasElse);
		}
		return dataType;
	}

	@Override
	public String sql() {
		String sql = "CASE " + children[0].sql();
		// Clause count: with an else and 4 children this is 2, and without an else and 3 children
		// it is also 2.
		int length = hasElse ? children.length - 2 : children.length - 1;
		for (int i = 0; i < length; i++) {
			sql += " " + children[i + 1].sql();
		}
		if (hasElse)
			sql += " ELSE " + children[children.length - 1].sql();
		sql += " END";
		return sql;
	}

	public boolean hasElse() {
		return hasElse;
	}

	@Override
	public Calc compile(CompileContext context) {
		// Children from index 1 up to length must be CaseWhenClause instances, or the cast below
		// throws.
		int length = hasElse ? children.length - 2 : children.length - 1;
		Calc[] conditionCalcs = new Calc[length];
		Calc[] resultCalcs = new Calc[length];
		Calc valueCalc = children[0].compile(context);
		for (int i = 0; i < length; i++) {
			CaseWhenClause clause = (CaseWhenClause) children[i + 1];
			conditionCalcs[i] = clause.getConditionExpr().compile(context);
			resultCalcs[i] = clause.getResultExpr().compile(context);
		}
		if (hasElse) {
			Calc elseCalc = children[children.length - 1].compile(context);
			return new CaseWhenSimpleWithElseCalc(valueCalc, conditionCalcs, resultCalcs, elseCalc);
		}
		return new CaseWhenSimpleCalc(valueCalc, conditionCalcs, resultCalcs);
	}
}
