/*
 * Computes sum, count, max and min over a source, optionally per group. Each requested aggregate
 * is parsed into an expression tree and added to a GroupbyInfo, and further aggregate calls on the
 * same node append to it rather than wrapping it. The output layout puts the grouping columns
 * first, then one column per aggregate, with types resolved against the source layout.
 */
package kd.bos.algox.core;

import java.util.ArrayList;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.groupby.GroupbyInfo;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.agg.CountExpr;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.agg.MaxExpr;
import kd.bos.algo.sql.tree.agg.MinExpr;
import kd.bos.algo.sql.tree.agg.SumExpr;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.util.AlgoXUtil;

public class AggregatorDataSetX extends AbstractDataSetX {

    /**
     * These codes are positions in funcNames, so the array order must match them: code 1 maps to
     * "count".
     */
    public static final int SUM = 0;
    public static final int COUNT = 1;
    public static final int MAX = 2;
    public static final int MIN = 3;
    public static final String[] funcNames = new String[] { "sum", "count", "max", "min" };

    private Grouper groupBy;
    /**
     * Keeps every requested AggField in call order; info holds the parsed form of the same list.
     */
    private ArrayList<AggField> aggFieldList = new ArrayList<>(4);

    private GroupbyInfo info = new GroupbyInfo();
    /**
     * Parses the field text of each aggregate, so a field may be an expression and not only a
     * column name.
     */
    private SqlParser parser = new SqlParser();

    public AggregatorDataSetX(JobContext context, DataSetX source, Grouper groupBy, AggField aggField) {
        super(context, source);
        this.groupBy = groupBy;
        // Grouping names are registered in info before the first aggregate, so info sees the
        // groups before any select expression.
        if (groupBy != null && groupBy.getFields() != null) {
            for (String field : groupBy.getFields()) {
                info.addGroup(field);
            }
            // Re-reads the call location for grouped aggregations, replacing the value set by the
            // base constructor.
            this.location = AlgoXUtil.getCallLocationName(5);
        }
        addAggField(aggField);
    }

    public Grouper getGroupBy() {
        return groupBy;
    }

    public ArrayList<AggField> getAggFieldList() {
        return aggFieldList;
    }

    public GroupbyInfo getInfo() {
        return info;
    }

    @Override
    public AggregatorDataSetX aggregate(int func, String field, String alias) {
        addAggField(new AggField(func, field, alias));
        return this;
    }

    private void addAggField(AggField aggField) {
        // The field is listed before parsing, so a parse failure still leaves it in aggFieldList
        // without a matching select expression in info.
        aggFieldList.add(aggField);

        // A code other than the four constants matches no case: the field stays in the list but
        // adds no select expression, and so no output column.
        switch (aggField.func) {
            case AggregatorDataSetX.SUM: {
                Expr child = parser.parseExpr(aggField.field);
                Expr expr = new SumExpr(NodeLocation.FIRST_OPTIONAL, child);
                // Without an alias the bare aggregate expression is added, and its column name
                // comes from transformAlias when the layout is built.
                if (aggField.alias != null) {
                    expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, aggField.alias);
                }
                info.addSelect(expr);
                break;
            }
            case AggregatorDataSetX.COUNT: {
                Expr child = parser.parseExpr(aggField.field);
                Expr expr = new CountExpr(NodeLocation.FIRST_OPTIONAL, child);
                if (aggField.alias != null) {
                    expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, aggField.alias);
                }
                info.addSelect(expr);
                break;
            }
            case AggregatorDataSetX.MAX: {
                Expr child = parser.parseExpr(aggField.field);
                Expr expr = new MaxExpr(NodeLocation.FIRST_OPTIONAL, child);
                if (aggField.alias != null) {
                    expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, aggField.alias);
                }
                info.addSelect(expr);
                break;
            }
            case AggregatorDataSetX.MIN: {
                Expr child = parser.parseExpr(aggField.field);
                Expr expr = new MinExpr(NodeLocation.FIRST_OPTIONAL, child);
                if (aggField.alias != null) {
                    expr = new Alias(NodeLocation.FIRST_OPTIONAL, expr, aggField.alias);
                }
                info.addSelect(expr);
                break;
            }
        }
    }

    @Override
    protected RowMeta createRowMeta() {
        RowMeta innerRowType = ((AbstractDataSetX)getSource()).getRowMeta();
        // Aggregate and grouping expressions are resolved against the source layout, so their data
        // types come from the source fields.
        ExprParser executor = new ExprParser(innerRowType);
        Alias[] aggAliasExprs = executor.transformAlias(executor.resolve(info.getAggExprs()));

        ArrayList<Field> groupList = new ArrayList<>();
        ArrayList<Field> targetFields = new ArrayList<>();
        // With no grouping or an empty grouping array, the output holds only the aggregate
        // columns.
        if (groupBy != null && groupBy.getFields() != null && groupBy.getFields().length > 0) {
            Alias[] groupExprs = new Alias[groupBy.getFields().length];
            for (int i = 0, l = groupExprs.length; i < l; i++) {
                Expr expr = executor.parse(groupBy.getFields()[i]);
                groupExprs[i] = executor.transformAlias(expr);

                // Each grouping column takes its name from its alias and its type from the parsed
                // expression, for example dept of type string.
                Field targetField = new Field(groupExprs[i].getAlias(), expr.getDataType());

                groupList.add(targetField);
                targetFields.add(targetField);
            }
        }

        // Aggregate columns follow the grouping columns in the order info returns them; groupBy
        // dept with sum(salary) as total yields dept, total.
        for (int i = 0; i < aggAliasExprs.length; i++) {
            // The child of each alias is cast to IAgg, so the expressions info returns must be
            // aggregate nodes.
            IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
            String alias = aggAliasExprs[i].getAlias();
            DataType dataType = aggExpr.getDataType();
            Field targetField = new Field(alias, dataType);
            targetFields.add(targetField);
        }

        RowMeta rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));

        return rowMeta;
    }

}
