/*
 * Splits a formula written as name(a, b) into an Expr holding the trimmed function name and the
 * argument names.
 */
package kd.bos.formula.excel;

/*
 * The formula engine's parser: reads "name(arg1,arg2,...)".
 */
public class ExprParser {

	public static Expr parse(String formula) {
		int open = formula.indexOf('(');
		int close = formula.lastIndexOf(')');
		// Rejects text with no '(', a '(' at position 0 (so no name), or no ')' after it; "f)("
		// fails because close 1 is below open 2.
		if (open <= 0 || close < open) {
			throw new IllegalArgumentException("Not a function call: " + formula);
		}
		String args = formula.substring(open + 1, close).trim();
		// An empty list gives zero arguments, not one empty name; spaces around commas are
		// dropped, so "f( a , b )" gives [a, b].
		String[] argNames = args.isEmpty() ? new String[0] : args.split("\\s*,\\s*");
		return new Expr(formula.substring(0, open).trim(), argNames);
	}
}
