/*
 * Declares no methods; it only carries the result and context type parameters.
 */
package kd.bos.algo.sql.tree;

public interface AstVisitorBase<R, C>
{

}
