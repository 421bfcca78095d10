/*
 * Base for three-operand expressions; the children and input types are passed through to Expr as
 * arrays.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;

public abstract class TernaryExpr extends Expr {

    public TernaryExpr(Optional<NodeLocation> location, Expr[] children, DataType[] inputTypes) {
        super(location, children, inputTypes);
    }
    
}
