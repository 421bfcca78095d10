/*
 * Walks a parse tree of the Q query grammar and records each clause of the query in a QInfo, which
 * callers read through getQInfo once the walk is done. The root and query-statement visitors visit
 * every child. Each clause visitor takes a child at a fixed position, turns it back into text and
 * stores it in the shared info object, returning null. Text is rebuilt by defaultVisit, which
 * returns a leaf's token text, passes a single-child node through, and rejects any node with more
 * children. List nodes join their children with spaces and qualified names join them with none.
 */
package kd.bos.orm.query.oql.q.visitor;

import kd.bos.orm.query.oql.q.QParser;
import kd.bos.orm.query.oql.q.QVisitor;
import kd.bos.orm.query.oql.q.expr.QInfo;

import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * 【子句表达式访问者】：访问子句表达式，返回构造后的子句文本。
 */
public class QExprVisitor implements QVisitor<String> {
	/**
	 * Filled in as clause nodes are visited; use one visitor per walk, since values set by an
	 * earlier walk stay here until overwritten.
	 */
	private QInfo info = new QInfo();
	
	public QInfo getQInfo() {
		return info;
	}
	
	/**
	 * 默认访问处理
	 * @param node 子句表达式
	 * @return 子句文本
	 */
	private String defaultVisit(ParseTree node) {
		// A leaf gives its token text and a one-child node gives its child's text, so chains of
		// wrapper rules collapse to the innermost token; a node with two or more children has no
		// generic rendering and throws, so such rules need their own visit method.
		int n = node.getChildCount();
		if (n == 0)
			return node.getText();
		else if (n == 1)
			return node.getChild(0).accept(this);
		else
			throw new UnsupportedOperationException("未处理表达式对象：" + node.getClass().getSimpleName());
	}
	
	@Override
	public String visit(ParseTree node) {
		return defaultVisit(node);
	}
	
	@Override
	public String visitChildren(RuleNode node) {
		return defaultVisit(node);
	}
	
	@Override
	public String visitErrorNode(ErrorNode node) {
		return defaultVisit(node);
	}
	
	@Override
	public String visitTerminal(TerminalNode node) {
		return defaultVisit(node);
	}
	
	@Override
	public String visitParse(QParser.ParseContext ctx) {
		int n = ctx.getChildCount();
		for (int i = 0; i < n; i++)
			ctx.getChild(i).accept(this);
		return null;
	}
	
	@Override
	public String visitQueryStatement(QParser.QueryStatementContext ctx) {
		int n = ctx.getChildCount();
		for (int i = 0; i < n; i++)
			ctx.getChild(i).accept(this);
		return null;
	}
	
	@Override
	public String visitTop(QParser.TopContext ctx) {
		// Child 1 holds the row count text; text that is not an int makes parseInt throw
		// NumberFormatException.
		info.setTop(Integer.parseInt(ctx.getChild(1).getText()));
		return null;
	}
	
	@Override
	public String visitDistinct(QParser.DistinctContext ctx) {
		info.setDistinct(true);
		return null;
	}
	
	@Override
	public String visitSelectFields(QParser.SelectFieldsContext ctx) {
		int n = ctx.getChildCount();
		// With no children, the select fields already in info are left as they are.
		if (n != 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n; i++) {
				if (i > 0)
					sb.append(' ');
				sb.append(ctx.getChild(i).accept(this));
			}
			info.setSelectFields(sb.toString());
		}
		return null;
	}
	
	@Override
	public String visitFromEntity(QParser.FromEntityContext ctx) {
		// Only child 1 is rendered as the entity name; the other children are not visited.
		info.setEntityName(ctx.getChild(1).accept(this));
		return null;
	}
	
	@Override
	public String visitWhereFilters(QParser.WhereFiltersContext ctx) {
		info.setFilters(ctx.getChild(1).accept(this));
		return null;
	}
	
	@Override
	public String visitGroupBys(QParser.GroupBysContext ctx) {
		// Skips the first two children and renders child 2 as the group-by text.
		info.setGroupBys(ctx.getChild(2).accept(this));
		return null;
	}
	
	@Override
	public String visitHaving(QParser.HavingContext ctx) {
		info.setHaving(ctx.getChild(1).accept(this));
		return null;
	}
	
	@Override
	public String visitOrderBys(QParser.OrderBysContext ctx) {
		// Like visitGroupBys, child 2 holds the ordering text.
		info.setOrderBys(ctx.getChild(2).accept(this));
		return null;
	}
	
	@Override
	public String visitExpressionList(QParser.ExpressionListContext ctx) {
		StringBuilder sb = new StringBuilder();
		int n = ctx.getChildCount();
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(ctx.getChild(i).accept(this));
		}
		return sb.toString();
	}
	
	@Override
	public String visitExpression(QParser.ExpressionContext ctx) {
		return defaultVisit(ctx);
	}
	
	@Override
	public String visitQualifiedName(QParser.QualifiedNameContext ctx) {
		// Unlike visitExpressionList, no separator is added, so children a, . and b give a.b.
		StringBuilder sb = new StringBuilder();
		int n = ctx.getChildCount();
		for (int i = 0; i < n; i++)
			sb.append(ctx.getChild(i).accept(this));
		return sb.toString();
	}
	
	@Override
	public String visitIdentifier(QParser.IdentifierContext ctx) {
		return defaultVisit(ctx);
	}
	
	@Override
	public String visitNonReserved(QParser.NonReservedContext ctx) {
		return defaultVisit(ctx);
	}
	
	@Override
	public String visitNumber(QParser.NumberContext ctx) {
		return defaultVisit(ctx);
	}
	
}
