package kd.bos.orm.query.oql.g.expr;

import java.util.List;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.parser.GParser;

/**
 * OQL子句的g表达式：持有解析树，可转换成属性段表达式。
 */
public class OQLExpr implements OQLable {
	protected Expr expr;

	public OQLExpr(Expr expr) {
		this.expr = expr;
	}

	public Expr getExpr() {
		return expr;
	}

	@Override
	public PropertySegExpress toExpress() {
		return GParser.parse(expr);
	}

	/**
	 * The object that owns the properties of one expression: with root "bill", "entry.qty" gives
	 * "bill.entry" and "billno" gives "bill". An expression may read one object only.
	 */
	protected String getPropertyObjName(List<String> fullPropertyNames, String rootObjName) {
		String objName = rootObjName;
		for (int i = 0; i < fullPropertyNames.size(); i++) {
			String name = fullPropertyNames.get(i);
			int dot = name.lastIndexOf('.');
			String current = dot == -1 ? rootObjName : rootObjName + "." + name.substring(0, dot);
			if (i > 0 && !current.equalsIgnoreCase(objName)) {
				throw new IllegalArgumentException("[ORM] An expression may read one object only: " + fullPropertyNames);
			}
			objName = current;
		}
		return objName;
	}
}
