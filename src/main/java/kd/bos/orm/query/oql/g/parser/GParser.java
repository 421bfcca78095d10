/*
 * Turns OQL clause text into Expr trees and walks a tree with ParsePropertyVisitor to collect its
 * property segments. Select lists and group-by lists go through parseExprList, which drives the g
 * lexer and parser directly. Where clauses and sort lists use SqlParser's own entry points.
 */
package kd.bos.orm.query.oql.g.parser;

import kd.bos.algo.sql.parser.ASTBuilder;
import kd.bos.algo.sql.parser.NoCaseStringStream;
import kd.bos.algo.sql.parser.ParseError;
import kd.bos.algo.sql.parser.ParseErrorListener;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.g.GLexer;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.g.visitor.ParsePropertyVisitor;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;

/**
 * Parses OQL clause bodies with the DataSet engine's g grammar.
 */
public class GParser {

	public static SelectFields parseSelectFields(String selectFields) {
		return new SelectFields(parseExprList(selectFields));
	}

	public static WhereQFilters parseWhereFilters(String whereFilters) {
		return new WhereQFilters(new SqlParser().parseExpr(whereFilters));
	}

	/**
	 * "a, b.c as x" gives an ExprList of the comma separated items.
	 */
	public static Expr parseExprList(String exprList) {
		// A single listener replaces the default listeners on both the lexer and the parser, so
		// errors from either stage go to ParseErrorListener.
		ParseErrorListener errorListener = new ParseErrorListener();
		GLexer lexer = new GLexer(new NoCaseStringStream(exprList));
		lexer.removeErrorListeners();
		lexer.addErrorListener(errorListener);
		// The name is written out in full because this class is also called GParser.
		kd.bos.algo.sql.g.GParser parser = new kd.bos.algo.sql.g.GParser(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);
		Expr expr = (Expr) new ASTBuilder().visitNamedExpressionSeq(parser.namedExpressionSeq());
		// The rule may stop before the input ends; any token other than EOF left over is reported
		// as extraneous input, with its line and column.
		Token next = parser.getCurrentToken();
		if (next.getType() != Token.EOF) {
			throw new ParseError(next.getLine(), next.getCharPositionInLine(), "extraneous input '" + next.getText() + "'", null);
		}
		return expr;
	}

	public static Expr parseSortList(String sortList) {
		return new SqlParser().parseSortList(sortList);
	}

	public static PropertySegExpress parse(Expr expr) {
		// A new visitor is made for each call because it gathers the result while walking the
		// tree.
		ParsePropertyVisitor visitor = new ParsePropertyVisitor();
		expr.accept(visitor, null);
		return visitor.getPropertySegExpress();
	}
}
