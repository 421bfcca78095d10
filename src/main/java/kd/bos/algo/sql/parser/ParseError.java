/*
 * Parse failure that records where the lexer or parser reported it. The constructor gives the
 * superclass a formatted message but keeps the raw message, line and column apart, so callers such
 * as SqlParser can build their own error text from getMsg.
 */
package kd.bos.algo.sql.parser;

import kd.bos.algo.AlgoException;

import org.antlr.v4.runtime.RecognitionException;

public class ParseError extends AlgoException {
	private static final long serialVersionUID = 8944577110167184242L;
	private int				  line;
	private int               charPositionInLine;
	private String            msg;
	private RecognitionException cause;
	
	public ParseError(int line, int charPositionInLine, String msg, RecognitionException e) {
		super(createMsg(line, charPositionInLine, msg), e);
		
		this.line = line;
		this.charPositionInLine = charPositionInLine;
		this.msg = msg;
		this.cause = e;
	}
	
	private static String createMsg(int line, int charPositionInLine, String msg) {
		return String.format("Parse error, line:%d, position:%d, msg:%s", line, charPositionInLine, msg);
	}
	
	public int getLine() {
		return line;
	}
	
	public int getCharPositionInLine() {
		return charPositionInLine;
	}
	
	public String getMsg() {
		return msg;
	}
	
	@Override
	public RecognitionException getCause() {
		return cause;
	}
}
