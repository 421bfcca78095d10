/*
 * Resolves a function definition from a name and its argument expressions.
 */
package kd.bos.algo.sql.schema;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.func.FuncDef;

public interface FuncFactory {
    FuncDef lookupFunc(String name, Expr[] args);
}
