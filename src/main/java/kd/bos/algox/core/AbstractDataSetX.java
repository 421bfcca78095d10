/*
 * Defines the shared base of every lazy dataset node: each operator call builds a new node that
 * keeps the receiver as its source, so chained calls form a tree that is only described here, not
 * run. The row layout of a node is computed once, on demand, by the subclass hook createRowMeta
 * and then cached; most subclasses derive it from their source's layout, so the request travels
 * back toward the leaves. All nodes of one tree share the JobContext passed at construction, and
 * output adds a sink to that context.
 */
package kd.bos.algox.core;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.GroupCombineFunction;
import kd.bos.algox.GroupCombineReduceFunction;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.ReduceFunction;
import kd.bos.algox.util.AlgoXUtil;

/**
 * Holds the source list, the cached row layout, the call location and the single-parallel flag for
 * every node type.
 */
public abstract class AbstractDataSetX implements DataSetX {

    /**
     * Shared by every node built from this one, so all sinks of a tree end up in the same context.
     */
    private final JobContext context;
    /**
     * Filled lazily by getRowMeta; null until the first successful call.
     */
    private RowMeta rowMeta;

    /**
     * Upstream nodes in order: empty for a root node, one entry for most operators, two for union
     * and joins.
     */
    private ArrayList<DataSetX> sourceList = new ArrayList<>(2);

    /**
     * Protected so that a subclass can overwrite it after this constructor, as AggregatorDataSetX
     * does when grouped.
     */
    protected String location;

    private boolean singleParallel;

    /**
     * A null source is not stored, which leaves the list empty; getSource then throws
     * IndexOutOfBoundsException, so such root nodes must not call it.
     */
    public AbstractDataSetX(JobContext context, DataSetX source) {
        this.context = context;
        if (source != null) {
            sourceList.add(source);
        }
        this.location = AlgoXUtil.getCallLocationName(5);
    }

    /**
     * Both sources are stored as given and in this order, so getSource returns source1 and
     * getSources lists source1 before source2.
     */
    public AbstractDataSetX(JobContext context, DataSetX source1, DataSetX source2) {
        this.context = context;
        sourceList.add(source1);
        sourceList.add(source2);
        this.location = AlgoXUtil.getCallLocationName(5);
    }

    public String getLocation() {
        return location;
    }

    public DataSetX getSource() {
        return sourceList.get(0);
    }

    /**
     * Returns a copy, so callers cannot add to or remove from this node's sources.
     */
    public List<DataSetX> getSources() {
        return ImmutableList.copyOf(sourceList);
    }

    @Override
    public RowMeta getRowMeta() {
        // A null result is not cached, so after a failure createRowMeta is tried again on the next
        // call.
        if (rowMeta == null) {
            rowMeta = createRowMeta();
        }

        if (rowMeta == null) {
            throw new AlgoException("Can't createRowMeta");
        }

        return rowMeta;
    }

    /**
     * Must return the output layout of this node; returning null makes getRowMeta throw
     * AlgoException.
     */
    protected abstract RowMeta createRowMeta();

    @Override
    public DataSetX select(String... fields) {
        return new SelectDataSetX(context, this, fields);
    }

    @Override
    public DataSetX filter(String expr) {
        // Passes no parameter map, so the expression must stand on its own.
        return filter(expr, null);
    }

    @Override
    public DataSetX filter(String expr, Map<String, Object> params) {
        return new FilterDataSetX(context, this, expr, params);
    }

    @Override
    public DataSetX filter(FilterFunction func) {
        return new FilterDataSetX(context, this, func);
    }

    @Override
    public DataSetX map(MapFunction func) {
        return new MapDataSetX(context, this, func);
    }

    @Override
    public DataSetX flatMap(FlatMapFunction func) {
        return new FlatMapDataSetX(context, this, func);
    }

    @Override
    public DataSetX union(DataSetX another) {
        return new UnionDataSetX(context, this, another);
    }

    @Override
    public DataSetX top(int n) {
        return new TopDataSetX(context, this, n);
    }

    @Override
    public DataSetX distinct(String... fields) {
        return new DistinctDataSetX(context, this, fields);
    }

    @Override
    public DataSetX partitionByHash(String... fields) {
        return new PartitionByHashDataSetX(context, this, fields);
    }

    @Override
    public Grouper groupBy(String... fields) {
        return new Grouper(context, this, fields);
    }

    @Override
    public DataSetX orderBy(String... fields) {
        return new SortGlobalDataSetX(context, this, fields);
    }

    /**
     * Passes no Grouper, so the reduce node carries a null grouping.
     */
    public DataSetX reduce(ReduceFunction func) {
        return new ReduceDataSetX(context, this, null, func);
    }

    @Override
    public DataSetX reduceGroup(GroupReduceFunction func) {
        return new GroupReduceDataSetX(context, this, null, func);
    }

    @Override
    public DataSetX combineGroup(GroupCombineFunction func) {
        return new GroupCombineDataSetX(context, this, null, func);
    }

    @Override
    public DataSetX combineReduceGroup(GroupCombineReduceFunction func) {
        return new GroupCombineReduceDataSetX(context, this, null, func);
    }

    @Override
    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(context, this, right, JoinType.INNER);
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(context, this, right, JoinType.LEFT);
    }

    @Override
    public JoinDataSetX rightJoin(DataSetX right) {
        return new JoinDataSetX(context, this, right, JoinType.RIGHT);
    }

    @Override
    public JoinDataSetX fullJoin(DataSetX right) {
        return new JoinDataSetX(context, this, right, JoinType.FULL);
    }

    @Override
    public DataSetX addFields(Field[] fields, Object[] values) {
        return new AddFieldsDataSetX(context, this, fields, values);
    }

    @Override
    public DataSetX removeFields(String... fields) {
        return new RemoveFieldsDataSetX(context, this, fields);
    }

    @Override
    public void output(Output output) {
        DataSinkX sink = new DataSinkX(this, output);
        context.registerDataSink(sink);
    }

    @Override
    public AggregatorDataSetX sum(String field) {
        return sum(field, null);
    }

    @Override
    public AggregatorDataSetX max(String field) {
        return max(field, null);
    }

    @Override
    public AggregatorDataSetX min(String field) {
        return min(field, null);
    }

    @Override
    public AggregatorDataSetX count(String field) {
        return count(field, null);
    }

    @Override
    public AggregatorDataSetX sum(String field, String alias) {
        return aggregate(AggregatorDataSetX.SUM, field, alias);
    }

    @Override
    public AggregatorDataSetX max(String field, String alias) {
        return aggregate(AggregatorDataSetX.MAX, field, alias);
    }

    @Override
    public AggregatorDataSetX min(String field, String alias) {
        return aggregate(AggregatorDataSetX.MIN, field, alias);
    }

    @Override
    public AggregatorDataSetX count(String field, String alias) {
        return aggregate(AggregatorDataSetX.COUNT, field, alias);
    }

    /**
     * On an ordinary node this starts a new ungrouped aggregator holding one AggField;
     * AggregatorDataSetX overrides it to append to itself, so sum("a").max("b") yields one node
     * with two aggregates.
     */
    protected AggregatorDataSetX aggregate(int func, String field, String alias) {
        return new AggregatorDataSetX(context, this, null, new AggField(func, field, alias));
    }

    /**
     * Only stored here; any use of the flag happens in code that reads isSingleParallel.
     */
    @Override
    public void setSingleParallel(boolean value) {
        this.singleParallel = value;
    }

    @Override
    public boolean isSingleParallel() {
        return this.singleParallel;
    }

}
