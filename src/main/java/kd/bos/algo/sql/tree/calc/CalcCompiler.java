/*
 * Static entry points that compile expressions into Calc trees against one row layout, wrapping
 * the RowMeta in a single-layout CompileContext. String input is first parsed by ExprParser with
 * an optional map of named parameters.
 */
package kd.bos.algo.sql.tree.calc;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.sql.tree.Expr;

public class CalcCompiler {
	
	public static Calc compile(RowMeta rowMeta,Expr expr){
		CompileContext cc = new CompileContext(rowMeta);
		return expr.compile(cc);
	}
	
	public static Calc compile(RowMeta rowMeta,String expr,Map<String, Object> params){
		Expr ex = new ExprParser(rowMeta, params).parse(expr);
		CompileContext cc = new CompileContext(rowMeta);
		return ex.compile(cc);
	}
	
	public static Calc compile(RowMeta rowMeta,String expr){
		// Delegates with a null parameter map.
		return compile(rowMeta,expr,null);
	}
	
	public static Calc[] compile(RowMeta rowMeta,Expr[] exprs){
		// One context is shared by every expression in the array, and results keep the input
		// order.
		CompileContext cc = new CompileContext(rowMeta);
		Calc[] calcs = new Calc[exprs.length];
		for(int i=0;i<calcs.length;i++){
			calcs[i] = exprs[i].compile(cc);
		}
		return calcs;
	}

}
