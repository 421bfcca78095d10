/*
 * Implements FuncFactory without any functions: define ignores its argument and lookupFunc
 * resolves every name to null.
 */
package kd.bos.algo.sql.tree.func;

import kd.bos.algo.sql.schema.FuncFactory;
import kd.bos.algo.sql.tree.Expr;

/**
 * BaseFuncFactory. <br>
 */
public class BaseFuncFactory implements FuncFactory {
	public void define(FuncDef funcDef) {

	}

	public FuncDef lookupFunc(String name,Expr[] children) {
		return null;
	}
}
