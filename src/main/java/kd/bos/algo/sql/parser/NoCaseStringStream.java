package kd.bos.algo.sql.parser;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.IntStream;

/**
 * Feeds the lexer upper-cased look-ahead so keywords match in any case, while token text keeps
 * the case as written.
 */
public class NoCaseStringStream extends ANTLRInputStream {

	public NoCaseStringStream(String input) {
		super(input);
	}

	@Override
	public int LA(int i) {
		int la = super.LA(i);
		if (la == 0 || la == IntStream.EOF) {
			return la;
		}
		return Character.toUpperCase(la);
	}
}
