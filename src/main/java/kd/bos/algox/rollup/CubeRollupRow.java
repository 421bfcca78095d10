/*
 * Presents one CubeRow as a rollup row that can be read by flat column index or by field name,
 * using layout tables built by CubeRollupResult. A group column reads one attribute of the
 * matching dimension member, or null when that member is a total. Later columns read the cube's
 * measure values. init runs once at construction to record which members are totals. Every typed
 * getter goes through get and then converts the value with DataType.
 */
package kd.bos.algox.rollup;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.cube.CubeRow;
import kd.bos.algox.cube.Member;

public class CubeRollupRow implements RollupRow {

    private CubeRow cubeRow;
    private boolean isAggregateRow = false;
    /**
     * Positions of total members within the member array, in ascending order; this stays null, not
     * empty, for a row without totals. Example: members [x, total, total] give [1, 2].
     */
    int[] aggGroupIndexes = null;
    private int size;
    private int groupFieldSize;
    private Tuple2<Integer, Integer>[] groupFieldIndexMap;
    private Map<String, Tuple2<Integer, Integer>> groupFieldNameIndexMap;
    private Map<String, Integer> measureFieldNameIndex;

    /**
     * The index tables are shared references from CubeRollupResult, not copies, and they must
     * match this row's member and value layout.
     */
    public CubeRollupRow(CubeRow cubeRow, int size, int groupFieldSize, Tuple2<Integer, Integer>[] groupFieldIndexMap,
        Map<String, Tuple2<Integer, Integer>> groupFieldNameIndexMap, Map<String, Integer> measureFieldNameIndex) {
        this.cubeRow = cubeRow;
        this.size = size;
        this.groupFieldSize = groupFieldSize;
        this.groupFieldIndexMap = groupFieldIndexMap;
        this.groupFieldNameIndexMap = groupFieldNameIndexMap;
        this.measureFieldNameIndex = measureFieldNameIndex;
        init();
    }

    private void init() {
        Member[] members = cubeRow.getMembers();
        ArrayList<Integer> aggregateGroupIndexes = null;
        // A single pass over the members; the list is allocated only when the first total appears,
        // so an ordinary row builds nothing.
        for (int i = 0; i < members.length; i++) {
            if (members[i].isTotal()) {
                if (aggregateGroupIndexes == null) {
                    aggregateGroupIndexes = new ArrayList<>(members.length);
                }
                aggregateGroupIndexes.add(i);
                isAggregateRow = true;
            }
        }
        if (isAggregateRow) {
            aggGroupIndexes = new int[aggregateGroupIndexes.size()];
            for (int i = 0; i < aggGroupIndexes.length; i++) {
                aggGroupIndexes[i] = aggregateGroupIndexes.get(i);
            }
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Object get(int index) {
        // Indexes below groupFieldSize are group columns; the rest are measures shifted down by
        // groupFieldSize. Example: with 3 group columns, index 4 reads value 1. A negative index
        // also takes this branch and fails on the array access.
        if (index < groupFieldSize) {
            Tuple2<Integer, Integer> tuple = groupFieldIndexMap[index];
            Member member = cubeRow.getMembers()[tuple.t1];
            // A total member has no single attribute value, so its column reads as null.
            if (member.isTotal()) {
                return null;
            }
            return member.getAttributeValue(tuple.t2);
        }
        // Measure indexes run from groupFieldSize to size minus one; an index past the value array
        // fails on the access.
        return cubeRow.getValues()[index - groupFieldSize];
    }

    @Override
    public Object get(String field) {
        // Group names are checked before measure names, so a name used by both resolves to the
        // group column.
        Tuple2<Integer, Integer> tuple = groupFieldNameIndexMap.get(field);
        if (tuple != null) {
            Member member = cubeRow.getMembers()[tuple.t1];
            if (member.isTotal()) {
                return null;
            }
            return member.getAttributeValue(tuple.t2);
        }
        Integer index = measureFieldNameIndex.get(field);
        // A name found in neither table throws AlgoException rather than returning null.
        if (index != null && index > -1) {
            return cubeRow.getValues()[index];
        }
        throw new AlgoException("Field " + field + " not found.");
    }

    @Override
    public String getString(int index) {
        // Every typed getter follows this pattern: null passes through, a value already of the
        // target type is returned as is, and anything else goes through DataType.convertValue.
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String)v;
        }
        return (String)DataType.convertValue(DataType.StringType, v);
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String)v;
        }
        return (String)DataType.convertValue(DataType.StringType, v);
    }

    @Override
    public Integer getInteger(int index) {
        // Only an exact Integer skips conversion, so a Long or Short value is passed to
        // convertValue rather than cast.
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return (Integer)v;
        }
        return (Integer)DataType.convertValue(DataType.IntegerType, v);
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return (Integer)v;
        }
        return (Integer)DataType.convertValue(DataType.IntegerType, v);
    }

    @Override
    public Long getLong(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long)v;
        }
        return (Long)DataType.convertValue(DataType.LongType, v);
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long)v;
        }
        return (Long)DataType.convertValue(DataType.LongType, v);
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean)v;
        }
        return (Boolean)DataType.convertValue(DataType.BooleanType, v);
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean)v;
        }
        return (Boolean)DataType.convertValue(DataType.BooleanType, v);
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal)v;
        }
        return (BigDecimal)DataType.convertValue(DataType.BigDecimalType, v);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal)v;
        }
        return (BigDecimal)DataType.convertValue(DataType.BigDecimalType, v);
    }

    @Override
    public Double getDouble(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Double) {
            return (Double)v;
        }
        return (Double)DataType.convertValue(DataType.DoubleType, v);
    }

    @Override
    public Double getDouble(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Double) {
            return (Double)v;
        }
        return (Double)DataType.convertValue(DataType.DoubleType, v);
    }

    @Override
    public Date getDate(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        // Timestamp extends Date, so a Timestamp value is returned here without conversion.
        if (v instanceof Date) {
            return (Date)v;
        }
        return (Date)DataType.convertValue(DataType.DateType, v);
    }

    @Override
    public Date getDate(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date)v;
        }
        return (Date)DataType.convertValue(DataType.DateType, v);
    }

    @Override
    public Timestamp getTimestamp(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return (Timestamp)v;
        }
        return (Timestamp)DataType.convertValue(DataType.TimestampType, v);
    }

    @Override
    public Timestamp getTimestamp(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return (Timestamp)v;
        }
        return (Timestamp)DataType.convertValue(DataType.TimestampType, v);
    }

    @Override
    public boolean isAggregateRow() {
        return isAggregateRow;
    }

    @Override
    public String getAggregateTitle(int groupIndex) {
        return null;
    }

    @Override
    public int[] getAggregateGroupIndexes() {
        // Returns the internal array itself, not a copy, so callers must not modify it; it is null
        // for rows without totals.
        return aggGroupIndexes;
    }

}
