/*
 * Parses a group-by list with GParser and turns each item into a GroupByInfo, paired with the name
 * of the object that owns its properties, worked out from the root object name.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.orm.query.multi.GroupByInfo;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.parser.GParser;

/**
 * OQL中的group by部分：<code>group by a, b.c</code>。
 */
public class GroupBys extends OQLExpr {

	public static GroupBys parseFrom(String groupBys) {
		return new GroupBys(GParser.parseExprList(groupBys));
	}

	public GroupBys(Expr expr) {
		super(expr);
	}

	public List<GroupByInfo> createGroupByInfos(String rootObjName) {
		List<GroupByInfo> ret = new ArrayList<GroupByInfo>();
		// Each comma-separated item gives one GroupByInfo; getPropertyObjName throws when an item
		// reads two objects, so with root "bill", "a.x + b.y" fails.
		for (Expr exp : expr.getChildren()) {
			PropertySegExpress pse = GParser.parse(exp);
			ret.add(new GroupByInfo(getPropertyObjName(pse.getFullPropertyNames(), rootObjName), pse));
		}
		return ret;
	}
}
