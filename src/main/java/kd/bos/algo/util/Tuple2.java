/*
 * A serializable pair with public mutable fields t1 and t2, printed as (t1,t2), e.g. (a,1).
 */
package kd.bos.algo.util;

import java.io.Serializable;

public class Tuple2<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	public A t1;
	public B t2;

	public Tuple2(A t1, B t2) {
		this.t1 = t1;
		this.t2 = t2;
	}

	@Override
	public String toString() {
		return "(" + t1 + "," + t2 + ")";
	}
}
