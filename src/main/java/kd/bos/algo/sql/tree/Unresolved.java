/*
 * Marks nodes that still need binding; resolve(schema) returns the bound expression.
 */
package kd.bos.algo.sql.tree;

import kd.bos.algo.sql.schema.Schema;

public interface Unresolved {
    public Expr resolve(Schema schema);
}
