/*
 * Runs a rollup query over a fact dataset by translating it into cube terms. Dimensions are built
 * from the query's dimension list, and each one is read in full from its own dataset. Group
 * entries become DimUsage objects and aggregations become measures. The cube engine then computes
 * a cube limited to the grouped dimensions over the fact dataset, and the result is wrapped in a
 * CubeRollupResult.
 */
package kd.bos.algox.rollup;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.cube.Cube;
import kd.bos.algox.cube.CubeEngine;
import kd.bos.algox.cube.CubeFactory;
import kd.bos.algox.cube.CubeSet;
import kd.bos.algox.cube.DimUsage;
import kd.bos.algox.cube.Dimension;
import kd.bos.algox.cube.DimensionBuilder;
import kd.bos.algox.cube.MeasureMeta;
import kd.bos.algox.cube.a.AMeasureMeta;

public class RollupEngine {

    private RollupQuery query;
    private DataSet factDataset;

    public static RollupResult execute(DataSet dataset, RollupQuery query) {
        RollupEngine engine = new RollupEngine(dataset, query);
        return engine.execute();
    }

    public RollupEngine(DataSet dataset, RollupQuery query) {
        factDataset = dataset;
        this.query = query;
        // The query is validated during construction, before any dataset is read.
        check(query);
    }

    private void check(RollupQuery query) {
        query.check();
    }

    public RollupResult execute() {
        // Building the dimensions reads and closes every dimension dataset, including those of
        // dimensions that no group uses.
        Dimension[] dimensions = buildDims();
        DimUsage[] dimUsages = buildDimUsages();
        MeasureMeta[] measures = buildMeasures();

        // The cube takes its dimensions in DimUsage order, which is the group order, so each
        // group's dimension is looked up by id among those built.
        Cube allDims = CubeFactory.createCube(dimUsages, measures, dimensions);
        // There is one slot per group, so dimensions that no group references are dropped.
        // Example: a dimension list of A, B, C with groups C then A gives [C, A].
        Dimension[] groupDims = new Dimension[dimUsages.length];
        for (int i = 0; i < groupDims.length; i++) {
            groupDims[i] = allDims.getDimension(dimUsages[i].getDimId());
        }
        Cube cube = CubeFactory.createCube(dimUsages, measures, groupDims);
        CubeEngine engine = CubeFactory.createCubeEngine();
        // The resulting cube set is passed to CubeRollupResult, which iterates it to produce rows.
        CubeSet cubeSet = engine.execute(cube, factDataset);

        return new CubeRollupResult(cube, cubeSet, query);
    }

    private MeasureMeta[] buildMeasures() {
        RollupQuery.AggInfo[] aggInfos = query.getAggList();
        MeasureMeta[] measures = new MeasureMeta[aggInfos.length];
        for (int i = 0; i < measures.length; i++) {
            // Measure i matches aggregation i, which fixes the order of the measure columns after
            // the group columns.
            measures[i] = new AMeasureMeta(aggInfos[i].getField(), aggInfos[i].getFunc(), aggInfos[i].getAlias());
        }
        return measures;
    }

    private DimUsage[] buildDimUsages() {
        DimUsage[] usages = new DimUsage[query.getGroupList().length];
        for (int i = 0; i < usages.length; i++) {
            RollupQuery.GroupInfo info = query.getGroupList()[i];
            // Every group entry must be a DimGroupInfo; any other kind fails this cast with
            // ClassCastException.
            usages[i] = CubeFactory.createDimUsage(info.getIdField(), ((RollupQuery.DimGroupInfo)info).getDimId(),
                info.isSubTotal(), false);
        }
        return usages;
    }

    private Dimension[] buildDims() {
        Dimension[] dimensions = new Dimension[query.getDimList().length];
        for (int i = 0; i < dimensions.length; i++) {
            dimensions[i] = buildDim(query.getDimList()[i]);
        }
        return dimensions;
    }

    private Dimension buildDim(RollupQuery.DimInfo di) {
        // Only dataset-backed dimensions are handled; any other kind reaches the AlgoException at
        // the end.
        if (di instanceof RollupQuery.DimInfoByDataSet) {
            RollupQuery.DimInfoByDataSet ddi = ((RollupQuery.DimInfoByDataSet)di);
            DataSet dataset = ddi.getDataSet();
            RowMeta rowMeta = dataset.getRowMeta();
            String idField = ddi.getIdField();
            int idFieldIndex = dataset.getRowMeta().getFieldIndex(idField);
            DimensionBuilder builder = null;
            int parentIdFieldIndex = -1;
            // Without a parent id field the index stays -1 and the plain builder is used.
            if (ddi.getParentIdField() != null) {
                parentIdFieldIndex = dataset.getRowMeta().getFieldIndex(ddi.getParentIdField());
            }
            int[] attFieldIndexes = new int[ddi.getAttFields().length];
            for (int i = 0; i < attFieldIndexes.length; i++) {
                attFieldIndexes[i] = rowMeta.getFieldIndex(ddi.getAttFields()[i]);
            }
            // A resolved parent id column selects a tree builder; otherwise a flat builder gets
            // the same id field, attributes and sort attribute.
            if (parentIdFieldIndex >= 0) {
                builder = CubeFactory.createTreeDimensionBuilder(ddi.getDimId(), idField, ddi.getParentIdField(),
                    ddi.getAttFields(), ddi.getSortAttIndex());
            } else {
                builder = CubeFactory.createPlainDimensionBuilder(ddi.getDimId(), idField, ddi.getAttFields(),
                    ddi.getSortAttIndex());
            }
            try {
                Object id;
                Object parentId = null;
                for (Row row : dataset) {
                    id = row.get(idFieldIndex);
                    // For plain dimensions parentId stays null for every row.
                    if (parentIdFieldIndex >= 0) {
                        parentId = row.get(parentIdFieldIndex);
                    }
                    // Each row gets a fresh array, so no two rows share attribute storage.
                    Object[] attValues = new Object[attFieldIndexes.length];
                    for (int i = 0; i < attFieldIndexes.length; i++) {
                        attValues[i] = row.get(attFieldIndexes[i]);
                    }
                    builder.add(id, parentId, attValues);
                }
                return builder.build();
            } finally {
                dataset.close();
            }
        }

        throw new AlgoException("not support");
    }

}
