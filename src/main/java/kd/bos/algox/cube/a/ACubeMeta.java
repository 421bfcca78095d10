/*
 * Holds a cube's dimension usages, outer to inner per CubeMeta, and its measures; the arrays are
 * kept and returned as given, so later changes by the caller show through.
 */
package kd.bos.algox.cube.a;

import kd.bos.algox.cube.CubeMeta;
import kd.bos.algox.cube.DimUsage;
import kd.bos.algox.cube.MeasureMeta;

public class ACubeMeta implements CubeMeta {

	private static final long serialVersionUID = 3808599054968621824L;
	private DimUsage[] dimUsages;
	private MeasureMeta[] measures;

	public ACubeMeta(DimUsage[] dimUsages, MeasureMeta[] measures){
		this.dimUsages = dimUsages;
		this.measures = measures;
	}

	@Override
	public DimUsage[] getDimUsages() {
		return dimUsages;
	}

	@Override
	public MeasureMeta[] getMeasures() {
		return measures;
	}

}
