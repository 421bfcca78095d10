/*
 * Turns query text into tree nodes. parse wires a GLexer over a NoCaseStringStream to a GParser,
 * replaces their error listeners with the shared ParseErrorListener, and returns the parser before
 * any rule runs. parseExpr, parseStatement and parseSortList each then invoke one start rule and
 * pass the context to the ASTBuilder, casting its result. The static block calls
 * AlgoSystemInit.init once when the class loads.
 */
package kd.bos.algo.sql.parser;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.Parser;
import kd.bos.algo.sql.g.GLexer;
import kd.bos.algo.sql.g.GParser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Statement;
import kd.bos.algo.util.AlgoSystemInit;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;

public class SqlParser extends Parser {
	private ASTBuilder visitor;
	/**
	 * One listener instance serves the lexer and parser of every parse call made through this
	 * SqlParser.
	 */
	ParseErrorListener errorListener = new ParseErrorListener();

	static {
		AlgoSystemInit.init();
	}

	public SqlParser() {
		this.visitor = new ASTBuilder();
	}

	@Override
	public Expr parseExpr(String expr) {
		try {
			GParser parser = parse(expr);
			return (Expr) visitor.visitSingleExpression(parser.singleExpression());
		} catch(ParseError e) {
			// A ParseError contributes only its raw message and is not chained as the cause,
			// whereas any other throwable below is chained.
			throw new AlgoException("Parser '" + expr + "' error:" + e.getMsg());
		} catch(Throwable e) {
			throw new AlgoException("Parser '" + expr + "' error:" + e.getMessage(), e);
		}
	}

	public Statement parseStatement(String sql) {
		try {
			GParser parser = parse(sql);
			return (Statement) visitor.visitQuery(parser.query());
		} catch(ParseError e) {
			throw new AlgoException("Parser '" + sql + "' error:" + e.getMsg());
		} catch(Throwable e) {
			throw new AlgoException("Parser '" + sql + "' error:" + e.getMessage(), e);
		}
	}

	@Override
	public Expr parseSortList(String expr) {
		// Unlike parseExpr and parseStatement, failures from the rule or the ASTBuilder propagate
		// unwrapped, without the input text.
		GParser parser = parse(expr);
		return (Expr) visitor.visitSortSet(parser.sortSet());
	}

	private GParser parse(String sql) {
		GLexer lexer = new GLexer(new NoCaseStringStream(sql));
		// With the default listeners removed, syntax errors reach only errorListener rather than
		// the console listener.
		lexer.removeErrorListeners();
		lexer.addErrorListener(errorListener);
		CommonTokenStream tokenStream = new CommonTokenStream(lexer);
		GParser parser = new GParser(tokenStream);
		parser.removeErrorListeners();
		parser.addErrorListener(errorListener);
		try {
			try {
				// use full LL prediction, since the rule runs after this method returns
				parser.getInterpreter().setPredictionMode(PredictionMode.LL);
			} catch (ParseCancellationException e) {
				// fall back to LL prediction
				tokenStream.reset(); // rewind input stream
				parser.reset();

				parser.getInterpreter().setPredictionMode(PredictionMode.LL);
			}
			// Returned before any rule method runs, so lexing and parsing errors surface in the
			// caller's rule call, not here.
			return parser;
		} catch(ParseError e) {
			e.printStackTrace();
			throw new AlgoException(String.format("Parse error for %s, at line %d:%d, because %s.", sql,
							e.getLine(), e.getCharPositionInLine(), e.getMsg()));
		} catch(Exception e) {
			throw new AlgoException("Error parse " + sql, e);
		}
	}

}
