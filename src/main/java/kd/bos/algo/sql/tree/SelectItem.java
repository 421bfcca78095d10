/*
 * Base for entries of a select list; it only passes the node location on.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

public abstract class SelectItem extends Node {

	protected SelectItem(Optional<NodeLocation> location) {
		super(location);
	}

}
