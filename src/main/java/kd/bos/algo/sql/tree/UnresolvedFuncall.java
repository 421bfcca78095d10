/*
 * Holds a function call by name, with unresolved arguments, and turns it into a concrete
 * expression against a schema. The schema's function factory is asked first. A fixed set of
 * built-in names (Concat, Contains, StartsWith, EndsWith, Lower, Upper and Abs) is then matched
 * case-insensitively, and a built-in match is returned even when the factory also found the name.
 * If neither finds the name, resolve throws. Compiling an unresolved call yields a NotSupportCalc
 * rather than a runnable calculation.
 */
package kd.bos.algo.sql.tree;

import com.google.common.base.Preconditions;

import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.FuncFactory;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;
import kd.bos.algo.sql.tree.func.FuncDef;

public class UnresolvedFuncall extends Expr implements Unresolved {

	private String name;
	private boolean distinct;

	public UnresolvedFuncall(Optional<NodeLocation> location, String name, boolean distinct, Expr[] exprs) {
		// One UnknownType slot per argument; a null argument array gives zero slots.
		super(location, exprs, repeatDataTypes(DataType.UnknownType, exprs == null ? 0 : exprs.length));
		this.name = name;
		this.distinct = distinct;
	}

	public String getName() {
		return name;
	}

	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public String sql() {
		// E.g. name count, distinct set and child x give "count(distinct x)".
		return name + "(" + (this.distinct ? "distinct " : "") + joinChildrenSql(children) + ')';
	}

	@Override
	public DataType getDataType() {
		return DataType.UnknownType;
	}

	@Override
	public Expr resolve(Schema schema) {
		// result stays null when the schema has no factory or the factory has no match.
		Expr result = null;
		FuncFactory factory = schema.getFuncFactory();
		if (factory != null) {
			FuncDef funcDef = factory.lookupFunc(name, children);
			if (funcDef != null) {
				result = funcDef.createExpr(children);
			}
		}

		// Built-ins created here get an empty location and do not use the distinct flag.
		if ("Concat".equalsIgnoreCase(name)) {
			return new Concat(Optional.empty(), children);
		}
		if ("Contains".equalsIgnoreCase(name)) {
			// The argument count is checked before the node is built; a wrong count makes
			// Preconditions throw IllegalArgumentException.
			Preconditions.checkArgument(children.length == 2, "Contains() needs two argments.");
			return new Contains(Optional.empty(), children[0], children[1]);
		}
		if ("StartsWith".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 2, "StartsWith() needs two argments.");
			return new StartsWith(Optional.empty(), children[0], children[1]);
		}
		if ("EndsWith".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 2, "EndsWith() needs two argments.");
			return new EndsWith(Optional.empty(), children[0], children[1]);
		}
		if ("Lower".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 1, "Lower() needs one argments.");
			return new Lower(Optional.empty(), children[0]);
		}
		if ("Upper".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 1, "Upper() needs one argments.");
			return new Upper(Optional.empty(), children[0]);
		}
		if ("Abs".equalsIgnoreCase(name)) {
			Preconditions.checkArgument(children.length == 1, "Abs() needs one argments.");
			return new Abs(Optional.empty(), children[0]);
		}

		// Reached only when no built-in name matched.
		if (result == null) {
			throw AlgoException.create("Function %s not found.", name);
		}

		return result;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return visitor.visitUnresolvedFuncall(this, context);
	}

	@Override
	public Calc compile(CompileContext context) {
		return new NotSupportCalc(this.getClass().getName());
	}

}
