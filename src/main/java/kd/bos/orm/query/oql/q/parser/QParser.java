/*
 * Turns OQL text into a QInfo by lexing it, parsing it with the generated ANTLR parser and walking
 * the tree with QExprVisitor. Parsing first tries fast SLL prediction and retries with full LL
 * prediction only when that attempt bails out. Failures inside the parse step are rethrown as
 * QParseException carrying the original text, and all the work runs inside a trace span that is
 * closed on every exit.
 */
package kd.bos.orm.query.oql.q.parser;

import kd.bos.algo.sql.parser.NoCaseStringStream;
import kd.bos.algo.sql.parser.ParseError;
import kd.bos.algo.sql.parser.ParseErrorListener;
import kd.bos.orm.query.oql.q.QLexer;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.query.oql.q.visitor.QExprVisitor;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.antlr.v4.runtime.BailErrorStrategy;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTree;

public class QParser {

    public static QInfo parse(String sql) {
        // 跟踪
        try (TraceSpan ts = Tracer.create("ORM", "parse_oql")) {
            QLexer lexer = new QLexer(new NoCaseStringStream(sql));        
            CommonTokenStream tokenStream = new CommonTokenStream(lexer);
            kd.bos.orm.query.oql.q.QParser parser = new kd.bos.orm.query.oql.q.QParser(tokenStream);
            // Drops the default listeners so syntax errors are reported only to
            // ParseErrorListener.
            parser.removeErrorListeners();
            parser.addErrorListener(new ParseErrorListener());
            // A ParseError supplies the line and column for the message, while any other exception
            // is wrapped with just the OQL text.
            try {
                // 首先用快速模式解析，解析异常再按完全模式解析，antlr推荐解析策略
                // 1.tries using the faster but slightly weaker parsing strategy
                ParseTree tree;
                try {
                    parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
                    // The bail strategy throws ParseCancellationException at the first syntax
                    // error instead of recovering, which starts the LL retry.
                    parser.setErrorHandler(new BailErrorStrategy());
                    tree = parser.parse();
                } catch (ParseCancellationException e) {
                    // Both the token stream and the parser must be rewound, otherwise the retry
                    // would continue from where the failed attempt stopped.
                    tokenStream.reset();
                    // this final attempt might still fail, but if it succeeds, then we know that the input does not
                    // require the full power of LL(*)
                    parser.reset();
                    parser.getInterpreter().setPredictionMode(PredictionMode.LL);
                    // The default strategy reports errors and recovers instead of bailing, so this
                    // attempt does not end in ParseCancellationException.
                    parser.setErrorHandler(new DefaultErrorStrategy());
                    tree = parser.parse();
                }
                // 解析sql，调用visitor解析，返回QInfo对象
                QExprVisitor qv = new QExprVisitor();
                tree.accept(qv);
                return qv.getQInfo();
            } catch (ParseError e) {
                throw new QParseException(String.format("OQL parse error at line %d:%d, cause %s: %s",
                        e.getLine(), e.getCharPositionInLine(), e.getMsg(), sql), e);
            } catch (Exception e) {
                throw new QParseException("OQL parse error: " + sql, e);
            }
        }
    }
}
