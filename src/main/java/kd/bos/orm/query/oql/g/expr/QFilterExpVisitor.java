/*
 * Walks a parsed filter expression tree and builds the matching QFilter tree, one node at a time.
 * Comparison nodes become QFilters through parseFilter, AND and OR nodes combine their child
 * filters, and other leaves fall back to their SQL text. Each "?" placeholder takes the next value
 * from the params array, in the order the tree is visited, and usedParamCount reports how many
 * were taken. Because pos is never reset, each instance serves one tree.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.sql.tree.And;
import kd.bos.algo.sql.tree.BinaryOperator;
import kd.bos.algo.sql.tree.Equal;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.GT;
import kd.bos.algo.sql.tree.GTE;
import kd.bos.algo.sql.tree.In;
import kd.bos.algo.sql.tree.IsNotNull;
import kd.bos.algo.sql.tree.IsNull;
import kd.bos.algo.sql.tree.LT;
import kd.bos.algo.sql.tree.LTE;
import kd.bos.algo.sql.tree.Like;
import kd.bos.algo.sql.tree.Not;
import kd.bos.algo.sql.tree.NotEqual;
import kd.bos.algo.sql.tree.Or;
import kd.bos.algo.sql.tree.Parameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.g.visitor.ExprVisitor;

/**
 * QFilter处理, 将g解析树遍历成QFilter
 */
public class QFilterExpVisitor extends ExprVisitor<Object> {
	/**
	 * Wraps a bound parameter value so that it can be told apart from literal SQL text returned by
	 * defaultVisit.
	 */
	class ParamValue{
		Object value;
		ParamValue(Object value){
			this.value = value;
		}
	}
	private int pos = 0;
	private Object[] params;	
	public QFilterExpVisitor(Object[] params) {
		this.params = params;
	}
	
	/**
	 * Example: "a = ?" with params {5} gives QFilter("a", "=", 5, false), while "a = 5" gives
	 * QFilter("a", "=", "5", true), so the last flag is true only for literal text.
	 */
	private QFilter parseFilter(BinaryOperator exp, String compareType) {
		// The left child must produce a String, such as an attribute's SQL text; any other result
		// fails this cast.
		String property = (String)exp.getChild(0).accept(this, null);
		Object value = exp.getChild(1).accept(this, null);
		boolean paramValue = value instanceof ParamValue;
		if (paramValue) {
			value = ((ParamValue)value).value;
		}
		return new QFilter(property, compareType, value, !paramValue);
	}
	
	@Override
	public Object defaultVisit(Expr exp, Object context) {
		return exp.sql();
	}
	
	public Object visitAnd(And exp, Object context) {
		// Both children must themselves produce QFilters, so each side of AND must be a comparison
		// or another AND/OR.
		QFilter left = (QFilter)exp.getChild(0).accept(this, context);
		QFilter right = (QFilter)exp.getChild(1).accept(this, context);
		return QFilter.and(left, right);
	}
	
	public Object visitOr(Or exp, Object context) {
		QFilter left = (QFilter)exp.getChild(0).accept(this, context);
		QFilter right = (QFilter)exp.getChild(1).accept(this, context);
		return QFilter.or(left, right);
	}

	public Object visitGT(GT exp, Object context) {
		return parseFilter(exp, ">");
	}

	public Object visitGTE(GTE exp, Object context) {
		return parseFilter(exp, ">=");
	}

	public Object visitLT(LT exp, Object context) {
		return parseFilter(exp, "<");
	}

	public Object visitLTE(LTE exp, Object context) {
		return parseFilter(exp, "<=");
	}

	public Object visitEqual(Equal exp, Object context) {
		return parseFilter(exp, "=");
	}

	public Object visitNotEqual(NotEqual exp, Object context) {
		return parseFilter(exp, "!=");
	}

	public Object visitIsNull(IsNull exp, Object context) {
		return QFilter.isNull((String)exp.getChild().accept(this, context));
	}

	public Object visitIsNotNull(IsNotNull exp, Object context) {
		return QFilter.isNotNull((String)exp.getChild().accept(this, context));
	}

	public Object visitLike(Like exp, Object context) {
		return parseFilter(exp, "like");
	}
	
	/**
	 * Values are visited left to right, so placeholders in the IN list consume params in order.
	 * Literal values stay as SQL text, and this constructor takes no literal flag.
	 */
	public Object visitIn(In exp, Object context) {
		Expr[] children = exp.getChildren().toArray(new Expr[0]);
		String property = (String)exp.getChild(0).accept(this, context);
		List<Object> values = new ArrayList<>(children.length - 1);
		Object value;
		for(int i = 1; i < children.length; i++) {
			value = children[i].accept(this, context);
			if (value instanceof ParamValue) {
				value = ((ParamValue)value).value;
			}
			values.add(value);
		}
		return new QFilter(property, "in", values);
	}
	
	public Object visitNot(Not exp, Object context) {
		//目前只支持 Not Like 与 Not In
		Expr next = exp.getChild();
		QFilter filter = null;
		String compareType = null;
		//like not like
		if (next instanceof Like) {
			filter = (QFilter)this.visitLike((Like)exp.getChild(), context);
			compareType = "not like";
		} else if (next instanceof In) {
			filter = (QFilter)this.visitIn((In)exp.getChild(), context);		
			compareType = "not in";
		} else {
			// The child is visited only to build the message, and this still consumes any params
			// it holds.
			throw new UnsupportedOperationException("Not supprot: Not " + next.accept(this, context));
		}
		QFilter notFilter = new QFilter(filter.getProperty(), compareType, filter.getValue(), filter.isExpressValue());
		for (QFilter.QFilterNest nest : notFilter.getNests(false)) {
			if (nest.isAnd()) {
				notFilter = notFilter.and(nest.getFilter());
			} else {
				notFilter = notFilter.or(nest.getFilter());
			}
		}
		return notFilter;
	}
	
	public Object visitParameter(Parameter exp, Object context) {
		// More placeholders than supplied params cause ArrayIndexOutOfBoundsException, and a null
		// array causes NullPointerException.
		return new ParamValue(params[pos++]);
	}
	
	public int usedParamCount() {
		return pos;
	}	
}
