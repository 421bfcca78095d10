/*
 * An entity collection that also carries a primary-key snapshot, read and replaced through plain
 * accessors; it stays null until setPkSnapshot is called.
 */
package kd.bos.dataentity.entity;

import java.util.List;

/**
 * 带主键快照的实体集合
 */
public class DataEntityCollectionWithSnapshot<T> extends DataEntityCollection<T> {
	private static final long serialVersionUID = -5264860183425931840L;
	private PkSnapshot pkSnapshot;

	public DataEntityCollectionWithSnapshot(Object parent, List<T> list) {
		super(parent, list);
	}

	public PkSnapshot getPkSnapshot() {
		return pkSnapshot;
	}

	public void setPkSnapshot(PkSnapshot pkSnapshot) {
		this.pkSnapshot = pkSnapshot;
	}
}
