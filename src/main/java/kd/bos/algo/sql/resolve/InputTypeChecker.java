/*
 * Per-node step for TraverResolver that asks the expression to validate its input types, then
 * returns it unchanged.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.sql.tree.Expr;

public class InputTypeChecker extends TraverResolver {
	public static InputTypeChecker instance = new InputTypeChecker();
	
	@Override
	public Expr resolveSelf(Expr expr){
         expr.checkInputTypes();
         return expr;
	}
}
