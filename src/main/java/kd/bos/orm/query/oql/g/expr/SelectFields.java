/*
 * Holds a parsed select list and turns it into PropertyField entries for a root object. Each item
 * is reparsed on its own, split into object path, field name and alias, and paired with its parsed
 * expression. Aliases are then checked case-insensitively, and any repeat makes the whole list
 * fail.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedStar;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.parser.GParser;

/**
 * OQL中的查询字段列表表示。<br>
 * 字段包括数据库字段和数据库的函数表达式。例：<code>select fields from xxx</code>
 * 中的<code>fields</code>部分的字段和函数表达式。<br>
 * 
 */
public class SelectFields extends OQLExpr {

	public static SelectFields parseFrom(String selectFields) {
		return GParser.parseSelectFields(selectFields);
	}

	public SelectFields(Expr expr) {
		super(expr);
	}

	public List<PropertyField> createPropertyFields(String rootObjName) {
		List<PropertyField> ret = new ArrayList<PropertyField>();
		// Several items parse to an ExprList, and each child is parsed separately; a single item
		// uses this object's own toExpress().
		if (expr instanceof ExprList) {
			for (Expr exp : expr.getChildren()) {
				PropertySegExpress pse = GParser.parse(exp);
				ret.add(createPropertyField(pse, exp, rootObjName));
			}
		} else {
			ret.add(createPropertyField(toExpress(), expr, rootObjName));
		}
		// 别名不区分大小写，不允许重复
		Set<String> aliasSet = new HashSet<String>();
		// Example: "name, NAME" lowercases both aliases to "name", so the second one throws.
		for (PropertyField pf : ret) {
			String alias = pf.getAlias().toLowerCase();
			if (aliasSet.contains(alias)) {
				throw new IllegalArgumentException("[ORM] Select duplicate field(alias): " + pf);
			}
			aliasSet.add(alias);
		}
		return ret;
	}

	private PropertyField createPropertyField(PropertySegExpress pse, Expr exp, String rootObjName) {
		if (exp instanceof UnresolvedStar) {
			UnresolvedStar star = (UnresolvedStar) exp;
			// A star keeps only its prefix as the object path and gets no alias.
			return new PropertyField(star.getPrefix(), "*", null);
		}

		// The property names come from the expression before an Alias is unwrapped; the reparse
		// below only replaces the expression stored on the field.
		List<String> ps = pse.getFullPropertyNames();
		String alias = null;
		String name;
		if (exp instanceof Alias) {
			// 函数和聚合
			Alias aliasExp = (Alias) exp;
			alias = aliasExp.getAlias();
			exp = aliasExp.getChild();
			if (exp instanceof UnresolvedStar) {
				UnresolvedStar star = (UnresolvedStar) exp;
				return new PropertyField(star.getPrefix(), "*", alias);
			}
			name = exp.sql();
			pse = GParser.parse(exp);
			// 属性，填充默认别名
		} else {
			// With no alias, the expression's SQL text serves as both name and alias.
			name = alias = exp.sql();
		}
		String fullObjectName = getPropertyObjName(ps, rootObjName);
		if (ps.size() > 0) { // 聚合函数字符串，没有属性信息，不替换
			// 正常属性路径
			if (exp instanceof UnresolvedAttribute) {
				List<String> nameParts = ((UnresolvedAttribute) exp).getNameParts();
				int size = nameParts.size();
				// Example: root "bill" with attribute parts [a, b, c] gives name "c" and object
				// path "bill.a.b", while the alias stays the full expression text.
				if (size > 1) { // 有路径
					name = nameParts.get(size - 1);
					fullObjectName = rootObjName + "." + String.join(".", nameParts.subList(0, size - 1));
				}
			}
		} else if (exp instanceof Alias) { // 函数和聚合
			// For an aliased expression with no property names, a dotted alias sets the object
			// path. Example: alias "X.total" gives object path "x", lowercased.
			int dot = alias.lastIndexOf(".");
			if (dot != -1) {
				fullObjectName = alias.substring(0, dot).toLowerCase();
			}
		}

		PropertyField pf = new PropertyField(fullObjectName, name, alias);
		pf.setPropertySegExpress(pse);
		return pf;
	}

}
