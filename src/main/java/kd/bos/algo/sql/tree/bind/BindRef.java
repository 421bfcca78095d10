/*
 * Abstract leaf expression that holds a bound reference of type T, set once at construction and
 * read through getRef.
 */
package kd.bos.algo.sql.tree.bind;

import java.util.Optional;

import kd.bos.algo.sql.tree.LeafExpr;
import kd.bos.algo.sql.tree.NodeLocation;

public abstract class BindRef<T> extends LeafExpr{
	
	protected T ref;
	
	public BindRef(Optional<NodeLocation> location,T ref){
		super(location);
		this.ref = ref;
	}

	public T getRef() {
		return ref;
	}


	

}
