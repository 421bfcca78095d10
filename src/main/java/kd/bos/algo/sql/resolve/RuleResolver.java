/*
 * Rewrites an Add whose left operand has string type into a StringAdd over the same operands. Only
 * the left side is checked, so 1 + 'a' stays an Add, and any other node is returned unchanged.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.datatype.StringType;
import kd.bos.algo.sql.tree.Add;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.StringAdd;

public class RuleResolver implements Resolver {

	@Override
	public Expr resolve(Expr expr) {
		if (expr instanceof Add && expr.getChild(0).getDataType() instanceof StringType) {
			return new StringAdd(expr.getLocation(), expr.getChild(0), expr.getChild(1));
		}
		return expr;
	}

}
