/*
 * Holds the row layouts an expression compiles against; the one-argument constructor leaves the
 * second layout null.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowMeta;

public final class CompileContext {
	public final RowMeta rowMeta1;
	public final RowMeta rowMeta2;
	public CompileContext(RowMeta rowMeta1){
		this.rowMeta1 = rowMeta1;
		this.rowMeta2 = null;
	}
	
	public CompileContext(RowMeta rowMeta1,RowMeta rowMeta2){
		this.rowMeta1 = rowMeta1;
		this.rowMeta2 = rowMeta2;
	}
	

}
