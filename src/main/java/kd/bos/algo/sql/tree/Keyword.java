/*
 * Wraps a date-part word such as YEAR or D as a leaf expression whose SQL text and compiled
 * constant are the word as written.
 */
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.ConstantCalc;

public class Keyword extends LeafExpr {
	
	private static HashSet<String> keywords = new HashSet<String>();

	static {
		keywords.addAll(Arrays.asList("YEAR", "MONTH", "DAY", "MINUTE", "HOUR", "SECOND", "Y", "M", "D"));
	}

	/**
	 * Case is ignored for the lookup but kept in the node: "month" yields a Keyword rendering
	 * "month", while "WEEK" gives null. A null name throws at toUpperCase.
	 */
	public static Keyword of(String name) {
		if (keywords.contains(name.toUpperCase())) {
			return new Keyword(name);
		}
		return null;
	}

	private String name;

	public Keyword(String name) {
		super(Optional.empty());
		this.name = name;
	}

	@Override
	public DataType getDataType() {
		return DataType.UnknownType;
	}

	@Override
	public String sql() {
		return name;
	}

	@Override
	public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
		return null;
	}

	@Override
	public Calc compile(CompileContext context) {
		return new ConstantCalc(name);
	}

}
