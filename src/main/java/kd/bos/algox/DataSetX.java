/*
 * Chainable dataset API: each transforming call returns another DataSetX, so operations compose
 * into a pipeline, while groupBy hands off to a Grouper and the four join calls to a JoinDataSetX.
 * output is the only call that returns nothing and takes an Output. The aggregate calls come in
 * pairs, with and without an alias for the result field.
 */
package kd.bos.algox;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public interface DataSetX {

    public RowMeta getRowMeta();

    public DataSetX select(String... fields);

    public DataSetX filter(String expression);
    
    public DataSetX filter(String expression, Map<String, Object> params);

    public DataSetX filter(FilterFunction function);

    public DataSetX orderBy(String... fields);

    public DataSetX top(int n);

    public DataSetX distinct(String... fields);

    /**
     * Grouped work continues on the returned Grouper, whose calls give back a DataSetX.
     */
    public Grouper groupBy(String... fields);

    public DataSetX union(DataSetX other);

    public DataSetX map(MapFunction function);

    public DataSetX flatMap(FlatMapFunction function);

    public DataSetX reduceGroup(GroupReduceFunction function);

    public DataSetX combineGroup(GroupCombineFunction function);

    public DataSetX combineReduceGroup(GroupCombineReduceFunction function);

    public DataSetX partitionByHash(String... fields);

    public DataSetX sum(String field);

    public DataSetX sum(String field, String alias);

    public DataSetX max(String field);

    public DataSetX max(String field, String alias);

    public DataSetX min(String field);

    public DataSetX min(String field, String alias);

    public DataSetX count(String field);

    public DataSetX count(String field, String alias);

    public JoinDataSetX join(DataSetX other);

    public JoinDataSetX leftJoin(DataSetX other);

    public JoinDataSetX rightJoin(DataSetX other);

    public JoinDataSetX fullJoin(DataSetX other);

    /**
     * fields and values pair up by position.
     */
    public DataSetX addFields(Field[] fields, Object[] values);

    public DataSetX removeFields(String... fields);

    public void output(Output output);

    public void setSingleParallel(boolean singleParallel);

    public boolean isSingleParallel();

}
