package kd.bos.algo.sql.tree;

import java.util.Optional;

/**
 * Root of a parsed statement. Statement trees are read only: children are not replaced.
 */
public abstract class Statement extends Node {

	protected Statement(Optional<NodeLocation> location) {
		super(location);
	}

	@Override
	public void replaceChild(int index, Node replacement) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + ".replaceChild");
	}
}
