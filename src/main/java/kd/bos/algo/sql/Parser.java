/*
 * Abstract parser turning strings into Expr trees, for expressions and sort lists.
 */
package kd.bos.algo.sql;

import kd.bos.algo.sql.tree.Expr;

public abstract class Parser {

	public abstract Expr parseExpr(String str);
	
	public abstract Expr parseSortList(String str);
	
	
}
