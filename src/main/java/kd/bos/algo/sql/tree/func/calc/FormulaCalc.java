/*
 * Evaluates a function call through the Excel-style formula engine. The constructor builds a
 * formula text whose arguments are placeholder names and parses it once. execute fills those names
 * with the children's results for the current rows and runs the parsed formula.
 */
package kd.bos.algo.sql.tree.func.calc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowFeature;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprParser;
import kd.bos.formula.excel.FunDef;

/**
 * FormulaCalc. <br>
 */
public class FormulaCalc implements Calc {

	private Calc[] children;
	private String[] argNames;
	private Expr formulaExpr;
	
	/**
	 * Created only when children is non-null and reused by every execute call, which overwrites
	 * the same arg__i keys instead of building a new map.
	 */
	Map<String, Object> params;
	
	public FormulaCalc(Calc[] children,String name,DataType resultType) {
		this.children = children;
		
		// Construction fails with AlgoException when the formula engine knows no function of this
		// name.
		FunDef ff = FunDef.getFunDef(name);
		if (ff == null) 
			throw new AlgoException("Function '%s' not found.", name);
		
		// For name left with two children the text becomes left(arg__0,arg__1); with null children
		// it is left().
		String formula = name + "(";
		
		if (children != null) {
			argNames = new String[children.length];
			for (int i = 0; i < children.length; i++) {
				String key = "arg__" + i;
				argNames[i] = key;
				formula += key;
				if (i < children.length -1) {
					formula += ",";
				}
			}
			
			params = new HashMap<String, Object>(children.length);
		}
		
		formula += ")";
		
		formulaExpr = ExprParser.parse(formula);
	}

	public Object execute(RowFeature row1, RowFeature row2) {
		if (children != null) {
			for (int i = 0; i < children.length; i ++) {
				params.put(argNames[i], children[i].execute(row1, row2));
			}

			return FormulaEngine.execExcelFormula(formulaExpr, params);
		}

		return FormulaEngine.execExcelFormula(formulaExpr);
	}
}
