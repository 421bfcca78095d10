/*
 * Base for two-child expressions: it stores left and right as children 0 and 1 with matching
 * declared input types, which getLeft and getRight read back.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

public abstract class BinaryExpr extends Expr {
    public BinaryExpr(Optional<NodeLocation> location, Expr left, Expr right, DataType leftInputType, DataType rightInputType) {
        super(location, new Expr[] {left, right}, new DataType[] {leftInputType, rightInputType});
    }

    public Expr getLeft() {
        return children[0];
    }

    public Expr getRight() {
        return children[1];
    }

}
