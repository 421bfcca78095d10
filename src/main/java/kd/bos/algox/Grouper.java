/*
 * Builder returned by a group-by, holding the source dataset, the grouping field names and the job
 * context. Each call wraps these into a new grouped dataset: the aggregate calls build an
 * AggregatorDataSetX around one AggField, and the reduce and combine calls build the matching
 * group dataset around the user function. The Grouper itself is passed along, so the new dataset
 * can read the grouping fields from it.
 */
package kd.bos.algox;

import kd.bos.algox.core.AggField;
import kd.bos.algox.core.AggregatorDataSetX;
import kd.bos.algox.core.GroupCombineDataSetX;
import kd.bos.algox.core.GroupCombineReduceDataSetX;
import kd.bos.algox.core.GroupReduceDataSetX;
import kd.bos.algox.core.JobContext;

public class Grouper {

    private DataSetX source;
    private String[] fields;
    private JobContext context;

    public Grouper(JobContext context, DataSetX source, String... fields) {
        this.context = context;
        this.source = source;
        // An empty field list is kept as null, so getFields returns null instead of an empty
        // array.
        this.fields = fields.length == 0 ? null : fields;
    }

    public String[] getFields() {
        return fields;
    }

    /**
     * The single-argument forms pass a null alias to the two-argument forms.
     */
    public DataSetX sum(String field) {
        return sum(field, null);
    }

    public DataSetX max(String field) {
        return max(field, null);
    }

    public DataSetX min(String field) {
        return min(field, null);
    }

    public DataSetX count(String field) {
        return count(field, null);
    }

    // aggregate function codes: 0 sum, 1 count, 2 max, 3 min
    public DataSetX sum(String field, String alias) {
        return aggregate(AggregatorDataSetX.SUM, field, alias);
    }

    public DataSetX max(String field, String alias) {
        return aggregate(AggregatorDataSetX.MAX, field, alias);
    }
    
    public DataSetX min(String field, String alias) {
        return aggregate(AggregatorDataSetX.MIN, field, alias);
    }

    public DataSetX count(String field, String alias) {
        return aggregate(AggregatorDataSetX.COUNT, field, alias);
    }

    private AggregatorDataSetX aggregate(int func, String field, String alias) {
        return new AggregatorDataSetX(context, source, this, new AggField(func, field, alias));
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new GroupReduceDataSetX(context, source, this, function);
    }

    public DataSetX combineGroup(GroupCombineFunction function) {
        return new GroupCombineDataSetX(context, source, this, function);
    }
    
    public DataSetX combineReduceGroup(GroupCombineReduceFunction func) {
        return new GroupCombineReduceDataSetX(context, source, this, func);
    }
}
