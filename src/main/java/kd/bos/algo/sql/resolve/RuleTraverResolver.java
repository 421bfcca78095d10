/*
 * Per-node step for TraverResolver that turns an Add into a StringAdd over the same operands and
 * location when either operand has string type. Other nodes pass through.
 */
package kd.bos.algo.sql.resolve;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.sql.tree.Add;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.StringAdd;

public class RuleTraverResolver extends TraverResolver {
	public static RuleTraverResolver instance = new RuleTraverResolver();

	@Override
	public Expr resolveSelf(Expr expr) {
		 if(expr instanceof Add) {
			 DataType datatype1 = expr.getChild(0).getDataType();
			 DataType datatype2 = expr.getChild(1).getDataType();
			 // E.g. 1 + 'a' becomes a StringAdd even though only the right operand is a string.
			 if(datatype1 instanceof StringType || datatype2 instanceof StringType) {
				 return new StringAdd(expr.getLocation(), expr.getChild(0), expr.getChild(1));
			 }
		 }
		return expr;
	}

}
