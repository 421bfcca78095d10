package kd.bos.orm.query.oql.g.expr;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.g.parser.GParser;

/**
 * OQL中的where部分的表达式。
 * 例： <code>select fields from xxx where filters</code>
 * 中的 <code>filters</code>。
 * 
 */

public class WhereQFilters extends OQLExpr {
	/**
	 * Set by the most recent createQFilter call; 0 before any call.
	 */
	private int usedParamCount = 0;
	
	public static WhereQFilters parseFrom(String filterExp) {
		return GParser.parseWhereFilters(filterExp);
	}
	
	public WhereQFilters(Expr expr) {
		super(expr);
	}
	
	public QFilter createQFilter(Object[] params) {
		return createQFilter(expr, params);
	}
	
	/**
	 * A new visitor per call, so parameter reading always starts at params[0].
	 */
	private QFilter createQFilter(Expr exp, Object[] params) {
		QFilterExpVisitor visitor = new QFilterExpVisitor(params);
		QFilter filter = (QFilter)exp.accept(visitor, null);
		usedParamCount = visitor.usedParamCount();
		return filter;
	}
	
	/**
	 * 使用的参数个数
	 */
	public int usedParamCount() {
		return usedParamCount;
	}
	
	public static void main(String[] args) {
		//((a=1 or b1=1 or b2=1) and c=1) and D=1 and (d=1 or e=1)
		QFilter ff1 = new QFilter("a", "=", 1).or(new QFilter("b1", "=", 1)).or(new QFilter("b2", "=", 1)).and(new QFilter("c","=",1));
		QFilter ff2 = new QFilter("d", "=", 1).or(new QFilter("e","=",1));
		QFilter ff = ff1.and(new QFilter("D","=",1)).and(ff2);
		System.out.println(ff); 
	}
	
}
