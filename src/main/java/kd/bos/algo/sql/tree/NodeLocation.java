package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * Position of a node in the parsed text: line from 1, column from 0, as ANTLR counts them.
 */
public final class NodeLocation {
	/**
	 * Location of nodes built in code rather than parsed.
	 */
	public static final Optional<NodeLocation> FIRST_OPTIONAL = Optional.of(new NodeLocation(1, 0));

	private final int line;
	private final int charPositionInLine;

	public NodeLocation(int line, int charPositionInLine) {
		this.line = line;
		this.charPositionInLine = charPositionInLine;
	}

	public int getLineNumber() {
		return line;
	}

	public int getColumnNumber() {
		return charPositionInLine + 1;
	}

	@Override
	public String toString() {
		return line + ":" + getColumnNumber();
	}
}
