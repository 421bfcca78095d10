/*
 * Lets a function report the RowMeta of the rows it produces.
 */
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public interface ResultAwarable {
	RowMeta getResultRowMeta();
}
