/*
 * Serializable holder for a list of PkSnapshot entries. The no-argument constructor starts an
 * empty list with zero initial capacity.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet implements Serializable {

	private static final long serialVersionUID = 2676928653906004532L;

	public List<PkSnapshot> Snapshots;

	public PkSnapshotSet() {
		this(0);
	}

	public PkSnapshotSet(int capacity) {
		Snapshots = new ArrayList<PkSnapshot>(capacity);
	}
}
