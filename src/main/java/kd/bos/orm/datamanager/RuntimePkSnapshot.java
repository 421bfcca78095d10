/*
 * Collects primary key values in a growable list; complete writes them into the wrapped snapshot
 * as an array.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.PkSnapshot;

/** 
 运行时PkSnapshot协助类（可修改）
 
*/
public final class RuntimePkSnapshot
{
	public PkSnapshot Snapshot;
	public List<Object> Oids;

	public RuntimePkSnapshot(PkSnapshot snapshot)
	{
		Snapshot = snapshot;
		Oids = new ArrayList<Object>();
	}

	public void complete()
	{
		Snapshot.Oids = Oids.toArray();
	}
}
