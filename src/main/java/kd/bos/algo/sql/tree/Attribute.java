/*
 * Abstract leaf expression that only passes its location up to LeafExpr.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

public abstract class Attribute extends LeafExpr {
    public Attribute(Optional<NodeLocation> location) {
        super(location);
    }
}
