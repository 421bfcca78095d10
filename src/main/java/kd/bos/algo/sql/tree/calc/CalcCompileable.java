/*
 * Contract for nodes that turn themselves into an executable Calc using a CompileContext.
 */
package kd.bos.algo.sql.tree.calc;

public interface CalcCompileable {
	Calc compile(CompileContext context);
}
