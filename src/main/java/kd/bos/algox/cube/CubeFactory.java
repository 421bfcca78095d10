package kd.bos.algox.cube;

import kd.bos.algox.cube.a.ACube;
import kd.bos.algox.cube.a.ACubeMeta;
import kd.bos.algox.cube.a.ADimUsage;
import kd.bos.algox.cube.a.ADimensionBuilder;
import kd.bos.algox.cube.a.ADimensionMeta;
import kd.bos.algox.cube.local.MemCubeEngine;

public class CubeFactory {
	/**
	 * 创建维度Meta数据
	 * 
	 * @param idField id字段名
	 * @param parentIdField Parent字段名
	 * @param attFields 属性字段名数组
	 * @param sortAttIndex 排序件属性位置
	 * @return 维度Meta数据，id字段具有dimId属性
	 */
	public static DimensionMeta createDimensionMeta(String idField, String parentIdField,
			String[] attFields, int sortAttIndex) {
		// The id field name also serves as the dimension id.
		return new ADimensionMeta(idField, idField, parentIdField, attFields, sortAttIndex);
	}

	/**
	 * 创建维度Meta数据
	 * 
	 * @param idField id字段名
	 * @param parentIdField Parent字段名
	 * @param attFields 属性字段名数组
	 * @return 维度Meta数据，id字段具有dimId属性
	 */
	public static DimensionMeta createDimensionMeta(String idField, String parentIdField,
			String[] attFields) {
		// Passes -1 as the sort attribute index, the same default ADimensionMeta uses.
		return new ADimensionMeta(idField, idField, parentIdField, attFields, -1);
	}

	/**
	 * 创建维度Builder
	 * @param meta 维度Meta
	 */
	public static DimensionBuilder createDimensionBuilder(DimensionMeta meta) {
		return new ADimensionBuilder(meta);
	}

	/**
	 * 创建树结构维度Builder
	 * 
	 * @param dimId        维度ID
	 * @param idField      id字段名
	 * @param parentField  parent字段名
	 * @param attFields    属性字段名
	 * @param sortAttIndex 排序件属性位置
	 * @return 树维度Builder
	 */
	public static DimensionBuilder createTreeDimensionBuilder(String dimId, String idField,
			String parentField, String[] attFields, int sortAttIndex) {
		// Unlike createDimensionMeta, the dimension id here is given separately and may differ
		// from idField.
		return new ADimensionBuilder(
				new ADimensionMeta(dimId, idField, parentField, attFields, sortAttIndex));
	}

	/**
	 * 创建平铺结构维度Builder
	 * 
	 * @param dimId 维度ID
	 * @param idField id字段名
	 * @param attFields 属性字段名
	 * @param sortAttIndex 排序件属性位置
	 * @return 平铺维度Builder
	 */
	public static DimensionBuilder createPlainDimensionBuilder(String dimId, String idField,
			String[] attFields, int sortAttIndex) {
		// A null parent field makes build() treat every member as a root and clear its parent id.
		return new ADimensionBuilder(new ADimensionMeta(dimId, idField, null, attFields, sortAttIndex));
	}

	/**
	 * 创建维度用法Meta
	 * 
	 * @param field 字段ID
	 * @param dimId 维度ID
	 * @param showTotal 显示汇总行
	 * @param onlyShowInLeafRow 只在叶子行显示
	 */
	public static DimUsage createDimUsage(String field, String dimId, boolean showTotal,
			boolean onlyShowInLeafRow) {
		return new ADimUsage(field, dimId, showTotal, onlyShowInLeafRow);
	}

	/**
	 * 创建Cube Meta
	 * 
	 * @param dimUsages 维度数组
	 * @param measures 度量数组
	 */
	public static CubeMeta createCubeMeta(DimUsage[] dimUsages, MeasureMeta[] measures) {
		return new ACubeMeta(dimUsages, measures);
	}

	/**
	 * 创建Cube
	 * 
	 * @param cubeMeta Cube Meta
	 * @param dimensions 维度数组，按Cube Meta的DimUsage顺序
	 */
	public static Cube createCube(CubeMeta cubeMeta, Dimension[] dimensions) {
		// ACube keeps the array as given, so its order must match cubeMeta's DimUsage order.
		return new ACube(cubeMeta, dimensions);
	}

	/**
	 * 创建Cube
	 * 
	 * @param dimUsages     维度使用数组
	 * @param measureMetas  度量数组
	 * @param dimensions    维度数组，按Cube Meta的DimUsage顺序
	 */
	public static Cube createCube(DimUsage[] dimUsages, MeasureMeta[] measureMetas,
			Dimension[] dimensions) {
		// Same as building the meta first. A fresh ACubeMeta wraps the two arrays without copying
		// them.
		return new ACube(new ACubeMeta(dimUsages, measureMetas), dimensions);
	}

	/**
	 * 创建Cube引擎
	 */
	public static CubeEngine createCubeEngine() {
		// Each call returns a new MemCubeEngine, so no state is shared between engines.
		return new MemCubeEngine();
	}
}
