/*
 * Runs one logical ORM query that MultiQueryBuilder has split into SingleQuery parts, and exposes
 * its results, row count, aggregates and SQL tree. query hands every part, with the shared
 * QContext, to QueryOptimizater, which returns one combined DataSet; the result is then narrowed
 * to the select fields' aliases in their order. Count and aggregate take a database path when
 * there is exactly one part, wrapping that part's SQL in an outer select. With several parts they
 * read the combined DataSet row by row in memory.
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.optimize.QueryOptimizater;

public class MultiQuery {
    /**
     * Parts of the query; a length of 1 enables the SQL-level count and aggregate paths.
     */
    private SingleQuery[] queries;
    /**
     * Defines the output column order and aliases used by both genRowMeta and query.
     */
    private PropertyField[] selectFields;
    private QContext allCtx;

    public static MultiQuery create(
        DBRoute dbRoute,
        IDataEntityType entityType,
        String selectFields,
        boolean shouldSelectPK,
        QFilter[] filters,
        String groupBys,
        QFilter[] havings,
        String orderBys,
        int top,
        Map<String, IDataEntityType> entityTypeCache,
        ORMHint ormHint,
        Distinctable distinctable
    ){
        // Bundles every argument so the builder can split the query into parts and resolve the
        // select fields.
        MultiQueryParameter mp= new MultiQueryParameter(dbRoute,entityType,selectFields,shouldSelectPK,filters,groupBys,havings,orderBys,top,entityTypeCache,ormHint,distinctable);

        return new MultiQueryBuilder(mp).build();
    }
    MultiQuery(SingleQuery[] queries, PropertyField[] selectFields, QContext allCtx){
        this.queries=queries;
        this.selectFields=selectFields;
        this.allCtx=allCtx;
    }

    SingleQuery[] getQueries(){
        return this.queries;
    }
    /**
     * Builds one column per select field, in select order, named by the field alias.
     */
    public RowMeta genRowMeta(){
        Field[] fields= new Field[this.selectFields.length];
        int i=0;

        for(PropertyField f: this.selectFields){
            IDataEntityProperty dp= f.getPeropertyType();
            String name= f.getAlias();

            // A reference property has no scalar type of its own, so the column takes the type of
            // the referenced entity's primary key.
            if(dp instanceof IComplexProperty){
                dp=((IComplexProperty)dp).getComplexType().getPrimaryKey();
            }

            // A field without a property, or a complex type without a primary key, gets the
            // unknown type.
            DataType type=dp==null?DateType.UnknownType: DataSetDataType.getDataType(dp.getPropertyType());
            fields[i++]= new Field(name, type);
        }
        return new RowMeta(fields);
    }

    public int queryForCount(String algoKey,boolean customSelectFields){

        if(this.queries.length==1){
            //自定义查询列时，使用子查询统计行数。
            if(customSelectFields) {
                SingleQuery.QueryParameter qp = this.queries[0].getQueryParameter();
                // Counting over a subquery counts the rows the custom select really returns, e.g.
                // "select a from t" becomes "select count(1) c from(select a from t) C".
                String sql = "select count(1) c from(" + qp.getSql() + ") C";
                try(DataSet ds = DB.queryDataSet(algoKey, this.queries[0].getDBRoute(), sql, qp.getParams())) {
                    // A count query yields exactly one row, so the first row's first column is the
                    // total.
                    return ds.iterator().next().getInteger(0);
                }
            }
            else {
                SingleQuery query = this.queries[0].optRebuildForCount();
                try(DataSet ds = query.query(algoKey, true)) {
                    return ds.iterator().next().getInteger(0);
                }
            }
        }


        // With several parts the total is found by walking every row of the combined result, so
        // the cost grows with the row count.
        int count=0;
        try(DataSet ds= this.query(algoKey)){
            for(Row row : ds){
                count++;
            }
        }
        return count;
    }

    public Object[] queryForAggregate(String  algoKey , AggregateFuncs aggregateFuncs) {

        //转换AggregateFuncs
        String[] funcs = aggregateFuncs.getFuncs();
        String[] aliasFields = aggregateFuncs.getAliasFields();


        int len = funcs.length;
        Object[] result = new Object[len];
        if(this.queries.length==1) {
            SingleQuery.QueryParameter qp = this.queries[0].getQueryParameter();
            //派生的新查询sql
            //例如：SELECT MAX(AVG(CUST.Sales)), MIN(SUM(CUST.Sales)) FROM CUST GROUP BY CUST.Region
            //select max(c1),min(c2) from (select cust.sales c1, sum(cust.sales) c2 from cust group by region)C
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("select ");

            //组装select 部分的sql
            int flag = 0;
            // For funcs {"sum","count"} and aliases {"a","b"} this builds "select sum(a),count(b)
            // "; flag tracks i, so only the last item takes a space instead of a comma.
            for (int i = 0; i < len; i++) {
                String funcStr = funcs[i] + "(" + aliasFields[i] + ")";
                if (flag < len - 1) {
                    sqlBuilder.append(funcStr + ",");
                } else {
                    sqlBuilder.append(funcStr + " ");
                }
                flag++;
            }
            sqlBuilder.append("from(" + qp.getSql() + ") C");

            try(DataSet ds = DB.queryDataSet(algoKey,this.queries[0].getDBRoute(), sqlBuilder.toString(), qp.getParams())){
                // The single result row holds one value per function, in the same order as funcs.
                Row row = ds.iterator().next();
                for (int i = 0; i < len; i++) {
                    result[i] = row.get(i);
                }
            }

        }else {
            try(DataSet ds = this.query(algoKey)){
                // The in-memory path handles only sum and count; any other function leaves its
                // slot null.
                result = aggregateByDataSet(funcs,aliasFields,ds);
            }
        }
        return result;
    }

    public DataSet query(String algoKey){
        QueryOptimizater opt=new QueryOptimizater(ORMConfiguration.getOptimization(), this.allCtx);
        DataSet root = opt.query(algoKey, queries);

        RowMeta rm = root.getRowMeta();
        // A re-select is needed when the optimizer returns a different number of columns or any
        // column alias differs, ignoring case, at the same position.
        boolean reSelect = rm.getFieldCount() != selectFields.length;
        if (!reSelect) {
            for (int i = 0; i < selectFields.length; i++) {
                if (!rm.getField(i).getAlias().equalsIgnoreCase(selectFields[i].getAlias())) {
                    reSelect = true;
                    break;
                }
            }
        }
        if (reSelect) {
            String[] alias = new String[selectFields.length];
            for (int i = 0; i < alias.length; i++) {
                alias[i] = selectFields[i].getAlias();
            }
            // Projects the combined result down to exactly the select fields, in their order.
            root = root.select(alias);
        }

        return root;
    }

    public SqlTreeNode getQuerySql(){
        return SqlTreeNode.create(this.queries);
    }

    @Override
    public String toString(){
        return Arrays.toString(this.queries);
    }

    private Object[] aggregateByDataSet(String[] funcs, String[] fields, DataSet ds){
        int len = funcs.length;
        Object[] result = new Object[len];

        for(Row row : ds){
            for(int i = 0; i < len; i++){
                String func = funcs[i];
                // Values are looked up by alias, so each alias field must name a column of the
                // combined DataSet.
                Object fieldValue = row.get(fields[i]);
                //实现sum、count 其他方法类比
                if("sum".equals(func)){
                    sumFunc(result, i, fieldValue);
                }else if("count".equals(func)){
                    countFunc(result, i, fieldValue);
                }
            }
        }
        return result;
    }

    /**
     * Null values are skipped, and the first non-null value becomes the running total; the total
     * stays null if every value is null.
     */
    private void sumFunc(Object[] result ,int index,Object fieldValue){
        if(fieldValue != null) {
            if (result[index] == null) {
                result[index] = fieldValue;
            }
            else if (fieldValue instanceof BigDecimal) {
                result[index] = ((BigDecimal) fieldValue).add((BigDecimal) result[index]);
            } else if (fieldValue instanceof Integer) {
                result[index] = (Integer) result[index] + (Integer) fieldValue;
            } else if (fieldValue instanceof Long) {
                result[index] = (Long) result[index] + (Long) fieldValue;
            } else if (fieldValue instanceof Double) {
                result[index] = (Double) result[index] + (Double) fieldValue;
            } else {
                result[index] = result[index].toString() + fieldValue.toString();
            }
        }
    }

    /**
     * Counts only non-null values, as SQL count(column) does; the slot stays null rather than 0
     * when no value was counted.
     */
    private void countFunc(Object[] result, int index, Object fieldValue){
        if(fieldValue != null){
            if(result[index] == null){
                result[index] = 0;
            }
            // Unboxes the Integer from the previous row and stores the incremented value back.
            result[index] = (int)result[index] +1;
        }
    }

}
