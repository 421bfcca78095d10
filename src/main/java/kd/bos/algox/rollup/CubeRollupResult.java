/*
 * Exposes a computed cube set as rollup rows with a flat column layout: every attribute of every
 * dimension first, then every measure. init derives that layout once from the cube's metadata. The
 * iterator then wraps each CubeRow lazily in a CubeRollupRow, and every row shares the same lookup
 * tables.
 */
package kd.bos.algox.rollup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.algox.cube.Cube;
import kd.bos.algox.cube.CubeRow;
import kd.bos.algox.cube.CubeSet;
import kd.bos.algox.cube.Dimension;
import kd.bos.algox.cube.DimensionMeta;
import kd.bos.algox.cube.MeasureMeta;

public class CubeRollupResult implements RollupResult {

    private RollupQuery query;
    private CubeSet cubeSet;
    private Cube cube;
    /**
     * Maps each flat group column to a pair of dimension position and attribute position.
     */
    private Tuple2<Integer, Integer>[] groupFieldIndexMap;
    private HashMap<String, Tuple2<Integer, Integer>> groupFieldNameIndexMap = new HashMap<>();
    private Map<String, Integer> measureFieldNameIndex = new HashMap<>();
    private int rowSize;
    private int rowGroupFieldSize;

    public CubeRollupResult(Cube cube, CubeSet cubeSet, RollupQuery query) {
        this.cube = cube;
        this.cubeSet = cubeSet;
        this.query = query;
        init();
    }

    @Override
    public int getColumnCount() {
        return rowSize;
    }

    @Override
    public int getGroupColumnCount() {
        return rowGroupFieldSize;
    }

    private void init() {
        Dimension[] dims = cube.getDimensions();
        ArrayList<Tuple2<Integer, Integer>> groupFieldIndexList = new ArrayList<>();
        for (int i = 0; i < dims.length; i++) {
            DimensionMeta meta = dims[i].getMeta();
            String[] attFields = meta.getAttributeFields();
            for (int j = 0; j < meta.getAttributeCount(); j++) {
                Tuple2<Integer, Integer> tuple = new Tuple2<>(i, j);
                groupFieldIndexList.add(tuple);
                // putIfAbsent keeps the first dimension's position when two dimensions share an
                // attribute name, so lookup by name resolves to the earlier column.
                groupFieldNameIndexMap.putIfAbsent(attFields[j], tuple);
            }
        }
        groupFieldIndexMap = groupFieldIndexList.toArray(new Tuple2[groupFieldIndexList.size()]);
        rowGroupFieldSize = groupFieldIndexMap.length;

        MeasureMeta[] measures = cube.getMeta().getMeasures();
        // Example: dimensions with 2 and 1 attributes and 3 measures give the tuples (0,0), (0,1),
        // (1,0), so rowGroupFieldSize is 3 and rowSize is 6.
        rowSize = rowGroupFieldSize + measures.length;
        for (int i = 0; i < measures.length; i++) {
            // Each measure name maps to its index in the cube's value array; when a name repeats,
            // the last index is kept.
            measureFieldNameIndex.put(measures[i].getField(), i);
        }
    }

    @Override
    public Iterator<RollupRow> iterator() {
        Iterator<CubeRow> cubeIter = cubeSet.iterator();
        return new Iterator<RollupRow>() {

            @Override
            public boolean hasNext() {
                return cubeIter.hasNext();
            }

            @Override
            public RollupRow next() {
                return convertRow(cubeIter.next());
            }
        };
    }

    protected RollupRow convertRow(CubeRow row) {
        // A null CubeRow yields a null row instead of an exception.
        if (row == null) {
            return null;
        }
        return new CubeRollupRow(row, rowSize, rowGroupFieldSize, this.groupFieldIndexMap, groupFieldNameIndexMap,
            measureFieldNameIndex);
    }

    @Override
    public RollupQuery getQuery() {
        return query;
    }

}
