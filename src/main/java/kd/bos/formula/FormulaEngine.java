package kd.bos.formula;

import java.util.Collections;
import java.util.Map;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FunDef;

/*
 * The formula engine: runs a parsed function call with its arguments taken from the
 * variables by name.
 */
public class FormulaEngine {

	public static Object execExcelFormula(Expr expr) {
		return execExcelFormula(expr, Collections.emptyMap());
	}

	public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
		FunDef def = FunDef.getFunDef(expr.getFunName());
		if (def == null) {
			throw new IllegalArgumentException("Function '" + expr.getFunName() + "' not found.");
		}
		String[] argNames = expr.getArgNames();
		Object[] args = new Object[argNames.length];
		for (int i = 0; i < args.length; i++) {
			args[i] = variables.get(argNames[i]);
		}
		return def.call(args);
	}
}
