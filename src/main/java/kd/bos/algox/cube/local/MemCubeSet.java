/*
 * Exposes a cube meta and a collection of cube rows as a CubeSet. The dimension and measure counts
 * come from the meta, while the row count and iteration come from the collection.
 */
package kd.bos.algox.cube.local;

import java.util.Collection;
import java.util.Iterator;

import kd.bos.algox.cube.CubeMeta;
import kd.bos.algox.cube.CubeRow;
import kd.bos.algox.cube.CubeSet;

public class MemCubeSet implements CubeSet {

	private static final long serialVersionUID = -827023584770115958L;
	
	private CubeMeta cubeMeta;

	private Collection<CubeRow> rows;
	
	/**
	 * The collection is stored as given, so changes made to it later show through this set.
	 */
	public MemCubeSet(CubeMeta cubeMeta, Collection<CubeRow> rows){
		this.cubeMeta = cubeMeta;
		this.rows = rows;
	}

	@Override
	public Iterator<CubeRow> iterator() {
		return rows.iterator();
	}

	@Override
	public int getDimCount() {
		return cubeMeta.getDimUsages().length;
	}

	@Override
	public int getMeasureCount() {
		return cubeMeta.getMeasures().length;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

}
