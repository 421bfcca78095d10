/*
 * Resolves function names to function definitions, ignoring case. Definitions registered in defs
 * win first. Otherwise a name in the allowFunc whitelist yields a FormulaFuncDef, which builds a
 * FormulaExpr carrying the listed result type. Any other name resolves to null.
 */
package kd.bos.algo.sql.tree.func;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.schema.FuncFactory;
import kd.bos.algo.sql.tree.Expr;

/**
 * FormulaFuncFactory. <br>
 */
public class FormulaFuncFactory implements FuncFactory {

	/**
	 * Whitelist of lowercase function names, each mapped to the result type its FormulaExpr
	 * reports.
	 */
	private final static Map<String, DataType> allowFunc = new HashMap<>();
	static {
		allowFunc.put("year", DataType.IntegerType);
		allowFunc.put("month", DataType.IntegerType);
		allowFunc.put("day", DataType.IntegerType);
		allowFunc.put("len", DataType.IntegerType);

		allowFunc.put("now", DataType.DateType);
		allowFunc.put("date", DataType.DateType);
		allowFunc.put("to_date", DataType.DateType);
		allowFunc.put("dateadd", DataType.DateType);
		allowFunc.put("datedif", DataType.IntegerType);

		allowFunc.put("substr", DataType.StringType);
		allowFunc.put("left", DataType.StringType);
		allowFunc.put("right", DataType.StringType);
		allowFunc.put("replace", DataType.StringType);
		allowFunc.put("to_char", DataType.StringType);

	}

	private static final Map<String,FuncDef> defs = new HashMap<>();
	static {
		registerDef(new PreRowValueFuncDef());
	}
	/**
	 * Keys by the lowercased name so lookups match in any case; registering another definition
	 * with the same name replaces the earlier one.
	 */
	public static void registerDef(FuncDef def){
		defs.put(def.getName().toLowerCase(),def);
	}

	public FuncDef lookupFunc(String name,Expr[] children) {
		String key = name.toLowerCase();
		if(defs.containsKey(key)){
			return defs.get(key);
		}
		if (!allowFunc.containsKey(key)) return null;
		// Passes the caller's original spelling rather than the lowercase key, so 'Year' becomes a
		// FormulaExpr named Year typed IntegerType.
		return new FormulaFuncDef(name, allowFunc.get(key));
	}

	class FormulaFuncDef implements FuncDef {
		private String name;
		private DataType resultType;

		public FormulaFuncDef(String name, DataType resultType) {
			this.name = name;
			this.resultType = resultType;
		}

		public String getName() {
			return name;
		}

		public Expr createExpr(Expr[] children) {
			if (children == null || children.length == 0)
				return new FormulaExpr(name, resultType);
			// Declares one AnyType input per child, so for three children the input types are
			// AnyType three times.
			return new FormulaExpr(name, children, Expr.repeatDataTypes(AnyType.instance, children.length), resultType);
		}
	}
}
