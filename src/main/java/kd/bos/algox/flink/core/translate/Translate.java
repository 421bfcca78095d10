package kd.bos.algox.flink.core.translate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.api.common.functions.RichFilterFunction;
import org.apache.flink.api.common.functions.RichGroupReduceFunction;
import org.apache.flink.api.common.functions.RichJoinFunction;
import org.apache.flink.api.common.functions.RichMapFunction;
import org.apache.flink.api.common.io.OutputFormat;
import org.apache.flink.api.common.operators.Order;
import org.apache.flink.api.common.typeinfo.AtomicType;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.java.DataSet;
import org.apache.flink.api.java.ExecutionEnvironment;
import org.apache.flink.api.java.functions.KeySelector;
import org.apache.flink.api.java.io.PrintingOutputFormat;
import org.apache.flink.api.java.operators.DataSink;
import org.apache.flink.api.java.operators.Operator;
import org.apache.flink.api.java.typeutils.ResultTypeQueryable;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.util.Collector;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algo.output.PrintOutput;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.RowX;
import kd.bos.algox.core.AbstractDataSetX;
import kd.bos.algox.core.AddFieldsDataSetX;
import kd.bos.algox.core.AggField;
import kd.bos.algox.core.AggregatorDataSetX;
import kd.bos.algox.core.DataSinkX;
import kd.bos.algox.core.DataSourceX;
import kd.bos.algox.core.DistinctDataSetX;
import kd.bos.algox.core.FilterDataSetX;
import kd.bos.algox.core.FlatMapDataSetX;
import kd.bos.algox.core.GroupCombineDataSetX;
import kd.bos.algox.core.GroupCombineReduceDataSetX;
import kd.bos.algox.core.GroupReduceDataSetX;
import kd.bos.algox.core.JoinSelectedField;
import kd.bos.algox.core.MapDataSetX;
import kd.bos.algox.core.PartitionByHashDataSetX;
import kd.bos.algox.core.ReduceDataSetX;
import kd.bos.algox.core.RemoveFieldsDataSetX;
import kd.bos.algox.core.SelectDataSetX;
import kd.bos.algox.core.SortGlobalDataSetX;
import kd.bos.algox.core.TopDataSetX;
import kd.bos.algox.core.UnionDataSetX;
import kd.bos.algox.flink.core.inout.AlgoXInputFormat;
import kd.bos.algox.flink.core.inout.DBOutputFormat;
import kd.bos.algox.flink.core.inout.DataSetCacheOutputFormat;
import kd.bos.algox.flink.core.inout.DataSetOutputFormat;
import kd.bos.algox.flink.core.inout.IgnoreOutputFormat;
import kd.bos.algox.flink.core.myfunc.MyFilterFunction;
import kd.bos.algox.flink.core.myfunc.MyFlatMapFunction;
import kd.bos.algox.flink.core.myfunc.MyGroupCombineFunction;
import kd.bos.algox.flink.core.myfunc.MyGroupCombineReduceFunction;
import kd.bos.algox.flink.core.myfunc.MyGroupReduceFunction;
import kd.bos.algox.flink.core.myfunc.MyJoinFunction;
import kd.bos.algox.flink.core.myfunc.MyMapFunction;
import kd.bos.algox.flink.core.myfunc.MyReduceFunction;
import kd.bos.algox.flink.type.FieldComparator;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

/**
 * Turns the DataSetX graph behind the sinks into Flink data sets of the environment. A node shared
 * by several sinks is translated once. A global sort, a top and the row-wise nodes after them run
 * in one task, so that their order reaches the sink.
 */
public class Translate {

    private final ExecutionEnvironment env;
    private final Map<DataSetX, DataSet<RowX>> translated = new IdentityHashMap<>();

    private Translate(ExecutionEnvironment env) {
        this.env = env;
    }

    public static void translate(ExecutionEnvironment env, List<DataSinkX> sinks) {
        Translate translate = new Translate(env);
        for (DataSinkX sink : sinks) {
            translate.translateSink(sink);
        }
    }

    private void translateSink(DataSinkX sink) {
        DataSet<RowX> source = translate(sink.getSource());
        RowMeta sourceRowMeta = sink.getSource().getRowMeta();
        Output output = sink.getOutput();
        RowMeta rowMeta = output.getRowMeta() != null ? output.getRowMeta() : sourceRowMeta;
        OutputFormat<RowX> format;
        if (output instanceof DbOutput) {
            DbOutput dbOutput = (DbOutput) output;
            DBOutputFormat dbFormat = new DBOutputFormat(dbOutput.getRequestContext(), dbOutput.getRouteKey(), dbOutput.getSql());
            dbFormat.setDataTypes(rowMeta.getDataTypes());
            if (dbOutput.getSqlTypes() != null) {
                dbFormat.setSqlTypes(dbOutput.getSqlTypes());
            }
            dbFormat.setBatchInterval(dbOutput.getBatchInterval());
            format = dbFormat;
        } else if (output instanceof IgnoreOutput) {
            format = new IgnoreOutputFormat(sourceRowMeta);
        } else if (output instanceof PrintOutput) {
            format = new PrintingOutputFormat<>();
        } else if (output instanceof DataSetOutput) {
            format = new DataSetOutputFormat((DataSetOutput) output, rowMeta);
        } else if (output instanceof DataSetCacheOutput) {
            format = new DataSetCacheOutputFormat((DataSetCacheOutput) output, rowMeta);
        } else {
            throw new AlgoException("Not support output " + output.getClass());
        }
        DataSink<RowX> dataSink = source.output(format).name(sink.getLocation());
        if (output.isSingleParallel() || output instanceof DataSetCacheOutput || isOrdered(sink.getSource())) {
            dataSink.setParallelism(1);
        }
    }

    private DataSet<RowX> translate(DataSetX x) {
        DataSet<RowX> ds = translated.get(x);
        if (ds == null) {
            ds = translateNode(x);
            if (x.isSingleParallel()) {
                ds = ds.map(new CopyFunction(x.getRowMeta())).setParallelism(1);
            } else if (isOrdered(x)) {
                ((Operator<?, ?>) ds).setParallelism(1);
            }
            translated.put(x, ds);
        }
        return ds;
    }

    private static boolean isOrdered(DataSetX x) {
        if (x instanceof SortGlobalDataSetX || x instanceof TopDataSetX) {
            return true;
        }
        boolean rowWise = x instanceof SelectDataSetX || x instanceof FilterDataSetX || x instanceof MapDataSetX
                || x instanceof FlatMapDataSetX || x instanceof AddFieldsDataSetX || x instanceof RemoveFieldsDataSetX;
        return rowWise && isOrdered(((AbstractDataSetX) x).getSource());
    }

    private DataSet<RowX> source(DataSetX x) {
        return translate(((AbstractDataSetX) x).getSource());
    }

    private DataSet<RowX> translateNode(DataSetX x) {
        RowMeta rowMeta = x.getRowMeta();
        String name = ((AbstractDataSetX) x).getLocation();
        if (x instanceof DataSourceX) {
            return env.createInput(new AlgoXInputFormat(rowMeta, ((DataSourceX) x).getInputs())).name(name);
        }
        RowMeta sourceRowMeta = ((AbstractDataSetX) x).getSource().getRowMeta();
        if (x instanceof SelectDataSetX) {
            return source(x).map(new CalcMapFunction(sourceRowMeta, ((SelectDataSetX) x).getFields(), rowMeta)).name(name);
        } else if (x instanceof FilterDataSetX) {
            FilterDataSetX f = (FilterDataSetX) x;
            if (f.getFunc() != null) {
                return source(x).filter(new MyFilterFunction(rowMeta, f.getFunc())).name(name);
            }
            return source(x).filter(new ExprFilterFunction(sourceRowMeta, f.getExpr(), f.getParams())).name(name);
        } else if (x instanceof MapDataSetX) {
            return source(x).map(new MyMapFunction(rowMeta, ((MapDataSetX) x).getFunc())).name(name);
        } else if (x instanceof FlatMapDataSetX) {
            return source(x).flatMap(new MyFlatMapFunction(((FlatMapDataSetX) x).getFunc())).name(name);
        } else if (x instanceof UnionDataSetX) {
            List<DataSetX> sources = ((UnionDataSetX) x).getSources();
            return translate(sources.get(0)).union(translate(sources.get(1))).name(name);
        } else if (x instanceof AddFieldsDataSetX) {
            return source(x).map(new AddFieldsFunction(((AddFieldsDataSetX) x).getValues(), rowMeta)).name(name);
        } else if (x instanceof RemoveFieldsDataSetX) {
            String[] fields = new String[rowMeta.getFieldCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = rowMeta.getField(i).getName();
            }
            return source(x).map(new CalcMapFunction(sourceRowMeta, fields, rowMeta)).name(name);
        } else if (x instanceof DistinctDataSetX) {
            int[] indexes = ((DistinctDataSetX) x).getFieldIndexs();
            if (indexes == null) {
                indexes = allIndexes(rowMeta.getFieldCount());
            }
            return source(x).distinct(new FieldsKeySelector(indexes)).name(name);
        } else if (x instanceof PartitionByHashDataSetX) {
            return source(x).partitionByHash(new FieldsKeySelector(((PartitionByHashDataSetX) x).getFieldIndexs())).name(name);
        } else if (x instanceof AggregatorDataSetX) {
            AggregatorDataSetX a = (AggregatorDataSetX) x;
            String[] groupFields = a.getGroupBy() == null || a.getGroupBy().getFields() == null ? new String[0] : a.getGroupBy().getFields();
            AggregateFunction func = new AggregateFunction(sourceRowMeta, groupFields, a.getAggFieldList(), rowMeta);
            if (groupFields.length == 0) {
                return source(x).reduceGroup(func).name(name);
            }
            return source(x).groupBy(new FieldsKeySelector(groupIndexes(sourceRowMeta, a.getGroupBy()))).reduceGroup(func).name(name);
        } else if (x instanceof GroupReduceDataSetX) {
            GroupReduceDataSetX g = (GroupReduceDataSetX) x;
            MyGroupReduceFunction func = new MyGroupReduceFunction(rowMeta, g.getFunc());
            if (g.getGroupBy() == null) {
                return source(x).reduceGroup(func).name(name);
            }
            return source(x).groupBy(new FieldsKeySelector(groupIndexes(sourceRowMeta, g.getGroupBy()))).reduceGroup(func).name(name);
        } else if (x instanceof GroupCombineReduceDataSetX) {
            GroupCombineReduceDataSetX g = (GroupCombineReduceDataSetX) x;
            MyGroupCombineReduceFunction func = new MyGroupCombineReduceFunction(rowMeta, g.getFunc());
            if (g.getGroupBy() == null) {
                return source(x).reduceGroup(func).name(name);
            }
            return source(x).groupBy(new FieldsKeySelector(groupIndexes(sourceRowMeta, g.getGroupBy()))).reduceGroup(func).name(name);
        } else if (x instanceof GroupCombineDataSetX) {
            GroupCombineDataSetX g = (GroupCombineDataSetX) x;
            MyGroupCombineFunction func = new MyGroupCombineFunction(rowMeta, g.getFunc());
            if (g.getGroupBy() == null) {
                return source(x).combineGroup(func).name(name);
            }
            return source(x).groupBy(new FieldsKeySelector(groupIndexes(sourceRowMeta, g.getGroupBy()))).combineGroup(func).name(name);
        } else if (x instanceof ReduceDataSetX) {
            ReduceDataSetX r = (ReduceDataSetX) x;
            MyReduceFunction func = new MyReduceFunction(rowMeta, r.getFunc());
            if (r.getGroupBy() == null) {
                return source(x).reduce(func).name(name);
            }
            return source(x).groupBy(new FieldsKeySelector(groupIndexes(sourceRowMeta, r.getGroupBy()))).reduce(func).name(name);
        } else if (x instanceof JoinDataSetX) {
            return translateJoin((JoinDataSetX) x, rowMeta, name);
        } else if (x instanceof SortGlobalDataSetX) {
            SortGlobalDataSetX s = (SortGlobalDataSetX) x;
            return source(x).sortPartition(new SortKeySelector(rowMeta, s.getFields(), s.getDesces()), Order.ASCENDING).name(name);
        } else if (x instanceof TopDataSetX) {
            return source(x).first(((TopDataSetX) x).getN()).name(name);
        }
        throw new AlgoException("Not support DataSetX " + x.getClass().getSimpleName());
    }

    private DataSet<RowX> translateJoin(JoinDataSetX join, RowMeta rowMeta, String name) {
        List<DataSetX> sources = join.getSources();
        RowMeta leftRowMeta = sources.get(0).getRowMeta();
        RowMeta rightRowMeta = sources.get(1).getRowMeta();
        int[] leftKeys = new int[join.getOnList().size()];
        int[] rightKeys = new int[leftKeys.length];
        for (int i = 0; i < leftKeys.length; i++) {
            kd.bos.algo.util.Tuple2<String, String> on = join.getOnList().get(i);
            leftKeys[i] = leftRowMeta.getFieldIndex(on.t1);
            rightKeys[i] = rightRowMeta.getFieldIndex(on.t2);
        }
        DataSet<RowX> left = translate(sources.get(0));
        DataSet<RowX> right = translate(sources.get(1));
        FieldsKeySelector leftKey = new FieldsKeySelector(leftKeys);
        FieldsKeySelector rightKey = new FieldsKeySelector(rightKeys);
        RichJoinFunction<RowX, RowX, RowX> func = join.getFunc() != null ? new MyJoinFunction(join.getFunc())
                : new SelectJoinFunction(leftRowMeta.getFieldCount(), join.getSelectFields(), rowMeta);
        switch (join.getJoinType()) {
            case LEFT:
                return left.leftOuterJoin(right).where(leftKey).equalTo(rightKey).with(func).name(name);
            case RIGHT:
                return left.rightOuterJoin(right).where(leftKey).equalTo(rightKey).with(func).name(name);
            case FULL:
                return left.fullOuterJoin(right).where(leftKey).equalTo(rightKey).with(func).name(name);
            default:
                return left.join(right).where(leftKey).equalTo(rightKey).with(func).name(name);
        }
    }

    private static int[] groupIndexes(RowMeta rowMeta, Grouper grouper) {
        String[] fields = grouper.getFields();
        if (fields == null) {
            return new int[0];
        }
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = rowMeta.getFieldIndex(fields[i]);
        }
        return indexes;
    }

    private static int[] allIndexes(int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    /**
     * Key of the given fields as one string; numbers of different classes with one value give the
     * same key.
     */
    public static class FieldsKeySelector implements KeySelector<RowX, String> {
        private static final long serialVersionUID = 1L;
        private int[] indexes;

        public FieldsKeySelector(int[] indexes) {
            this.indexes = indexes;
        }

        @Override
        public String getKey(RowX row) {
            StringBuilder sb = new StringBuilder();
            for (int index : indexes) {
                Object v = row.get(index);
                if (v == null) {
                    sb.append('\u0000');
                } else if (v instanceof Number) {
                    sb.append(new BigDecimal(v.toString()).stripTrailingZeros().toPlainString());
                } else {
                    sb.append(v);
                }
                sb.append('\u0001');
            }
            return sb.toString();
        }
    }

    /**
     * Key of a global sort: the row itself, typed so that Flink compares rows on the sort fields,
     * each in its own direction (one key selector sorts in one order only).
     */
    private static class SortKeySelector implements KeySelector<RowX, RowX>, ResultTypeQueryable<RowX> {
        private static final long serialVersionUID = 1L;
        private SortKeyType type;

        SortKeySelector(RowMeta rowMeta, String[] fields, boolean[] desces) {
            int[] indexes = new int[fields.length];
            boolean[] ascending = new boolean[fields.length];
            for (int i = 0; i < fields.length; i++) {
                indexes[i] = rowMeta.getFieldIndex(fields[i]);
                ascending[i] = !desces[i];
            }
            type = new SortKeyType(rowMeta.getDataTypes(), indexes, ascending);
        }

        @Override
        public RowX getKey(RowX row) {
            return row;
        }

        @Override
        public TypeInformation<RowX> getProducedType() {
            return type;
        }
    }

    private static class SortKeyType extends RowXTypeInfo implements AtomicType<RowX> {
        private static final long serialVersionUID = 1L;
        private int[] indexes;
        private boolean[] ascending;

        SortKeyType(DataType[] dataTypes, int[] indexes, boolean[] ascending) {
            super(dataTypes);
            this.indexes = indexes;
            this.ascending = ascending;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public TypeComparator<RowX> createComparator(boolean sortOrderAscending, ExecutionConfig executionConfig) {
            return (TypeComparator) new FieldComparator(indexes, ascending);
        }
    }

    private static abstract class TypedMapFunction extends RichMapFunction<RowX, RowX> implements ResultTypeQueryable<RowX> {
        private static final long serialVersionUID = 1L;
        protected RowMeta rowMeta;

        TypedMapFunction(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public TypeInformation<RowX> getProducedType() {
            return (TypeInformation) TypeUtil.toRowXType(rowMeta);
        }
    }

    /**
     * Row of the given expressions on the source row, such as the fields of a select.
     */
    private static class CalcMapFunction extends TypedMapFunction {
        private static final long serialVersionUID = 1L;
        private RowMeta sourceRowMeta;
        private String[] exprs;
        private transient Calc[] calcs;

        CalcMapFunction(RowMeta sourceRowMeta, String[] exprs, RowMeta rowMeta) {
            super(rowMeta);
            this.sourceRowMeta = sourceRowMeta;
            this.exprs = exprs;
        }

        @Override
        public void open(Configuration parameters) {
            calcs = new Calc[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                calcs[i] = CalcCompiler.compile(sourceRowMeta, exprs[i]);
            }
        }

        @Override
        public RowX map(RowX row) {
            RowX out = new RowX(calcs.length);
            for (int i = 0; i < calcs.length; i++) {
                out.set(i, calcs[i].execute(row, null));
            }
            return out;
        }
    }

    private static class AddFieldsFunction extends TypedMapFunction {
        private static final long serialVersionUID = 1L;
        private Object[] values;

        AddFieldsFunction(Object[] values, RowMeta rowMeta) {
            super(rowMeta);
            this.values = values;
        }

        @Override
        public RowX map(RowX row) {
            Object[] out = new Object[rowMeta.getFieldCount()];
            System.arraycopy(row.values(), 0, out, 0, row.size());
            System.arraycopy(values, 0, out, row.size(), values.length);
            return new RowX(out);
        }
    }

    private static class CopyFunction extends TypedMapFunction {
        private static final long serialVersionUID = 1L;

        CopyFunction(RowMeta rowMeta) {
            super(rowMeta);
        }

        @Override
        public RowX map(RowX row) {
            return row;
        }
    }

    private static class ExprFilterFunction extends RichFilterFunction<RowX> {
        private static final long serialVersionUID = 1L;
        private RowMeta rowMeta;
        private String expr;
        private Map<String, Object> params;
        private transient Calc calc;

        ExprFilterFunction(RowMeta rowMeta, String expr, Map<String, Object> params) {
            this.rowMeta = rowMeta;
            this.expr = expr;
            this.params = params;
        }

        @Override
        public void open(Configuration parameters) {
            calc = CalcCompiler.compile(rowMeta, expr, params);
        }

        @Override
        public boolean filter(RowX row) {
            return ((Boolean) calc.execute(row, null)).booleanValue();
        }
    }

    /**
     * The group fields, then each aggregate (sum, count, max, min) of its expression over the
     * group's rows; nulls are skipped.
     */
    private static class AggregateFunction extends RichGroupReduceFunction<RowX, RowX> implements ResultTypeQueryable<RowX> {
        private static final long serialVersionUID = 1L;
        private RowMeta sourceRowMeta;
        private String[] groupFields;
        private List<AggField> aggFields;
        private RowMeta rowMeta;
        private transient Calc[] groupCalcs;
        private transient Calc[] aggCalcs;

        AggregateFunction(RowMeta sourceRowMeta, String[] groupFields, List<AggField> aggFields, RowMeta rowMeta) {
            this.sourceRowMeta = sourceRowMeta;
            this.groupFields = groupFields;
            this.aggFields = new ArrayList<>(aggFields);
            this.rowMeta = rowMeta;
        }

        @Override
        public void open(Configuration parameters) {
            groupCalcs = new Calc[groupFields.length];
            for (int i = 0; i < groupFields.length; i++) {
                groupCalcs[i] = CalcCompiler.compile(sourceRowMeta, groupFields[i]);
            }
            aggCalcs = new Calc[aggFields.size()];
            for (int i = 0; i < aggCalcs.length; i++) {
                aggCalcs[i] = CalcCompiler.compile(sourceRowMeta, aggFields.get(i).field);
            }
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void reduce(Iterable<RowX> rows, Collector<RowX> out) {
            int groupCount = groupCalcs.length;
            Object[] result = new Object[groupCount + aggCalcs.length];
            long[] counts = new long[aggCalcs.length];
            boolean first = true;
            for (RowX row : rows) {
                if (first) {
                    for (int i = 0; i < groupCount; i++) {
                        result[i] = groupCalcs[i].execute(row, null);
                    }
                    first = false;
                }
                for (int i = 0; i < aggCalcs.length; i++) {
                    Object v = aggCalcs[i].execute(row, null);
                    if (v == null) {
                        continue;
                    }
                    counts[i]++;
                    Object acc = result[groupCount + i];
                    switch (aggFields.get(i).func) {
                        case AggregatorDataSetX.SUM:
                            BigDecimal d = new BigDecimal(v.toString());
                            result[groupCount + i] = acc == null ? d : ((BigDecimal) acc).add(d);
                            break;
                        case AggregatorDataSetX.MAX:
                            if (acc == null || ((Comparable) v).compareTo(acc) > 0) {
                                result[groupCount + i] = v;
                            }
                            break;
                        case AggregatorDataSetX.MIN:
                            if (acc == null || ((Comparable) v).compareTo(acc) < 0) {
                                result[groupCount + i] = v;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            for (int i = 0; i < aggCalcs.length; i++) {
                if (aggFields.get(i).func == AggregatorDataSetX.COUNT) {
                    result[groupCount + i] = counts[i];
                }
            }
            for (int i = 0; i < result.length; i++) {
                result[i] = DataType.convertValue(rowMeta.getDataType(i), result[i]);
            }
            out.collect(new RowX(result));
        }

        @Override
        public TypeInformation<RowX> getProducedType() {
            return (TypeInformation) TypeUtil.toRowXType(rowMeta);
        }
    }

    /**
     * The selected fields of the joined rows, or all left fields then all right fields; the fields
     * of a missing side of an outer join are null.
     */
    private static class SelectJoinFunction extends RichJoinFunction<RowX, RowX, RowX> implements ResultTypeQueryable<RowX> {
        private static final long serialVersionUID = 1L;
        private int leftCount;
        private List<JoinSelectedField> selectFields;
        private RowMeta rowMeta;

        SelectJoinFunction(int leftCount, List<JoinSelectedField> selectFields, RowMeta rowMeta) {
            this.leftCount = leftCount;
            this.selectFields = new ArrayList<>(selectFields);
            this.rowMeta = rowMeta;
        }

        @Override
        public RowX join(RowX left, RowX right) {
            Object[] out = new Object[rowMeta.getFieldCount()];
            if (selectFields.isEmpty()) {
                for (int i = 0; i < out.length; i++) {
                    RowX side = i < leftCount ? left : right;
                    out[i] = side == null ? null : side.get(i < leftCount ? i : i - leftCount);
                }
            } else {
                for (int i = 0; i < out.length; i++) {
                    JoinSelectedField sf = selectFields.get(i);
                    RowX side = sf.left ? left : right;
                    out[i] = side == null ? null : side.get(sf.fieldIndex);
                }
            }
            return new RowX(out);
        }

        @Override
        public TypeInformation<RowX> getProducedType() {
            return (TypeInformation) TypeUtil.toRowXType(rowMeta);
        }
    }
}
