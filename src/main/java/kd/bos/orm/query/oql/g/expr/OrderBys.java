/*
 * Parses an order-by list into SortOrder nodes and turns each one into an OrderByInfo carrying the
 * owning object name, the property expression and the direction name.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.SortOrder;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.parser.GParser;

/**
 * OQL中的order by部分：<code>order by a desc, b.c</code>。
 */
public class OrderBys extends OQLExpr {

	public static OrderBys parseFrom(String orderBys) {
		return new OrderBys(GParser.parseSortList(orderBys));
	}

	public OrderBys(Expr expr) {
		super(expr);
	}

	public List<OrderByInfo> createOrderInfos(String rootObjName) {
		List<OrderByInfo> ret = new ArrayList<OrderByInfo>();
		for (Expr exp : expr.getChildren()) {
			// The cast relies on parseSortList returning SortOrder children; the expression under
			// each sort node is what gets parsed, and the enum name of its direction becomes the
			// info's direction string.
			SortOrder so = (SortOrder) exp;
			PropertySegExpress pse = GParser.parse(so.getChild());
			ret.add(new OrderByInfo(getPropertyObjName(pse.getFullPropertyNames(), rootObjName), pse,
					so.getSortDirect().name()));
		}
		return ret;
	}
}
