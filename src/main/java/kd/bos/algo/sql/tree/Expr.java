/*
 * Base of the expression tree. Each node holds a children array with a parallel inputTypes array
 * that gives the type each child must satisfy. Types are checked either in full by checkInputTypes
 * or once, lazily, when a subclass first calls compileChild. Subclasses build their Calc from
 * compiled children. Equality and hashing go by the printed SQL text, and static helpers assemble
 * child and type arrays for constructors.
 */
package kd.bos.algo.sql.tree;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.Interpret;
import kd.bos.algo.sql.resolve.Resolver;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompileable;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * Base expression node holding its <code>children</code> and the <code>inputTypes</code> accepted for each child.
 */
public abstract class Expr extends Node implements Interpret, CalcCompileable {

	/**
	 * Slot i holds the type that child i must be accepted by.
	 */
	protected DataType inputTypes[];// may be null
	/**
	 * Mutable in place through replaceChild; the arrays passed to the constructor are stored
	 * without copying.
	 */
	protected Expr[] children;

	public Expr(Optional<NodeLocation> location, Expr child, DataType inputType) {
		this(location, new Expr[] { child }, new DataType[] { inputType });
	}

	public Expr(Optional<NodeLocation> location, Expr[] children, DataType[] inputTypes) {
		super(location);
		this.children = children;
		this.inputTypes = inputTypes;
	}

	@Override
	public List<Expr> getChildren() {
		if (children != null) {
			// Guava's copyOf rejects null elements, so a null child makes this throw.
			return ImmutableList.copyOf(children);
		}
		return ImmutableList.of();
	}

	public int getChildrenCount() {
		// With null children this is 0, taken from the empty list.
		return children == null ? getChildren().size() : children.length;
	}

	public Expr getChild(int index) {
		if (children != null) {
			return children[index];
		}
		return getChildren().get(index);
	}

	@Override
	public void replaceChild(int index, Node expr) {
		replaceChild(index, (Expr) expr);
	}

	public void replaceChild(int index, Expr expr) {
		if (children == null)
			throw new AlgoException("children is null.");
		// e.g. index 3 with 3 children gives "Index 3 out of children bound [0:3]".
		if (index >= children.length || index < 0)
			throw new AlgoException(String.format("Index %d out of children bound [%d:%d]", index, 0, children.length));
		this.children[index] = expr;
	}

	public abstract DataType getDataType();

	public void checkInputTypes() {
		// Goes through getInputTypes so that a subclass override of it takes effect.
		DataType types[] = getInputTypes();
		if (this.children != null) {
			if (types == null)
				throw new AlgoException("inputTypes can't be null.");
			if (types.length != children.length)
				throw AlgoException.create(sql() + "inputTypes length should equals to children length, but %d<>%d",
						types.length, children.length);
			for (int i = 0; i < types.length; i++) {
				// A null child passes only if its slot's type accepts NullType; otherwise the
				// error names the argument's index.
				if (this.children[i] != null) {
					if (!types[i].acceptsType(this.children[i].getDataType())) {
						throw AlgoException.create(sql() + " DataType not compatible, %s should be %s, but %s found.",
								this.children[i].sql(), types[i].getName(), this.children[i].getDataType());
					}
				} else if (types[i].acceptsType(DataType.NullType)) {
					// accept;
				} else {
					throw AlgoException.create(sql() + " %dth argument can't be null, but null found.", i);
				}
			}
		}
	}

	// null if not input type sensitive.
	public DataType[] getInputTypes() {
		return inputTypes;
	}

	protected Calc[] compileChildren(CompileContext context) {
		if (this.children != null) {
			// Unlike compileChild, this does no type check; a null child leaves a null slot.
			Calc[] result = new Calc[this.children.length];
			for (int i = 0; i < this.children.length; i++) {
				if (this.children[i] != null)
					result[i] = this.children[i].compile(context);
			}
			return result;
		}
		return null;
	}

	/**
	 * shortcut for SQL print(infix expression)
	 * 
	 */
	public abstract String sql();

	@Override
	public String toString() {
		return sql();
	}

	@Override
	public boolean equals(Object x) {
		// Two nodes with the same SQL text are equal even if they are different classes, which
		// keeps this consistent with hashCode.
		if (x instanceof Expr) {
			return Objects.equals(sql(), ((Expr) x).sql());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(sql());
	}

	public String joinChildrenSql(Expr[] children) {
		// No space after the comma: [a, b] gives "a,b".
		return joinChildrenSql(children, ",");
	}

	public String joinChildrenSql(Expr[] children, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < children.length; i++) {
			if (i > 0)
				sb.append(delimiter);
			sb.append(children[i].sql());
		}
		return sb.toString();
	}

	protected Calc compileChild(CompileContext ctx, int index) {
		// The same index selects the child and its input type.
		return compileChild(ctx, children[index], inputTypes[index]);
	}

	/**
	 * Set after the first full check, so children replaced later are not checked again by
	 * compileChild.
	 */
	private boolean hasCheckAcceptsTypes = false;

	private void checkAcceptsTypes() {
		if (hasCheckAcceptsTypes) {
			return;
		}
		// Checks every child, not only the one being compiled.
		for (int i = 0; i < children.length; i++) {
			checkAcceptsType(children[i], inputTypes[i]);
		}
		hasCheckAcceptsTypes = true;
	}

	private void checkAcceptsType(Expr child, DataType inputType) {
		if (!inputType.acceptsType(child.getDataType()))
			throw AlgoException.create("expr %s should be %s, but %s found.", child.sql(), inputType.getName(),
					child.getDataType().getName());
	}

	private Calc compileChild(CompileContext ctx, Expr child, DataType inputType) {
		// The type check over all children runs before the child is compiled.
		checkAcceptsTypes();
		return child.compile(ctx);
	}

	public static Expr[] concatExprs(Expr expr0, Expr[] exprs) {
		// e.g. v with [a,b] gives [v,a,b].
		Expr[] results = new Expr[exprs.length + 1];
		results[0] = expr0;
		System.arraycopy(exprs, 0, results, 1, exprs.length);
		return results;
	}

	public static Expr[] concatExprs(Expr expr0, Expr[] exprs, Expr expr2) {
		// e.g. v, [a,b] and e give [v,a,b,e], which has length exprs.length + 2.
		Expr[] results = new Expr[exprs.length + 2];
		results[0] = expr0;
		System.arraycopy(exprs, 0, results, 1, exprs.length);
		results[results.length - 1] = expr2;
		return results;
	}

	public static Expr[] concatExprs(Expr[] exprs, Expr expr2) {
		// e.g. [a,b] with e gives [a,b,e].
		Expr[] results = new Expr[exprs.length + 1];
		System.arraycopy(exprs, 0, results, 0, exprs.length);
		results[results.length - 1] = expr2;
		return results;
	}

	public static DataType[] concatDataTypes(DataType dataType0, DataType[] dataTypes) {
		DataType[] results = new DataType[dataTypes.length + 1];
		results[0] = dataType0;
		System.arraycopy(dataTypes, 0, results, 1, dataTypes.length);
		return results;
	}

	public static DataType[] repeatDataTypes(DataType dataType, int n) {
		// Zero gives null rather than an empty array; a negative n throws
		// NegativeArraySizeException.
		if (n == 0)
			return null;
		DataType[] inputTypes = new DataType[n];
		for (int i = 0; i < inputTypes.length; i++) {
			inputTypes[i] = dataType;
		}
		return inputTypes;
	}

	public Expr resolve(Resolver... resolvers) {
		Expr expr = this;
		// Each resolver works on the previous one's result; with no resolvers the node itself is
		// returned.
		for (Resolver resolver : resolvers) {
			expr = resolver.resolve(expr);
		}
		return expr;
	}
}
