/*
 * Root of the syntax tree: each node carries an optional source location and exposes its children,
 * replacement of a child by index, and visitor dispatch.
 */
package kd.bos.algo.sql.tree;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public abstract class Node {
    private final Optional<NodeLocation> location;

    protected Node(Optional<NodeLocation> location) {
        // A node without a location takes Optional.empty(); passing null throws
        // NullPointerException here.
        this.location = Objects.requireNonNull(location, "location is null");
    }

    public abstract <R, C> R accept(AstVisitor<R, C> visitor, C context);

    public Optional<NodeLocation> getLocation() {
        return location;
    }

    public abstract List<? extends Node> getChildren();

	public abstract void replaceChild(int index, Node replacement);
}
