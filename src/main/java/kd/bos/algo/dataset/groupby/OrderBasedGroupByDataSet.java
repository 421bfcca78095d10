/*
 * Groups rows by sorting the whole input on the group expressions and then folding each run of
 * adjacent rows with equal keys into one output row. The constructor compiles the group and
 * aggregate expressions into calcs, builds the output meta, and then builds the sort order items.
 * createIterator copies every input row into an order store sorted on the group fields, calls
 * detachInputs(false), and passes the store's sorted iterator to OrderBasedGroupByIterator.
 * realClose closes the store and the input if createIterator created them.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;

public class OrderBasedGroupByDataSet extends AbstractDataSet {

    private GroupbyInfo info;

    String[] groupFields;
    boolean[] descs;
    Aggregator[] aggregators;

    Calc[] groupCalcs;
    Calc[] aggCalcs;

    OrderItem[] orderItems;
    Store orderStore;
    AbstractDataSet input = null;

    public OrderBasedGroupByDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
        super("GroupBy", dataSet);
        this.info = info;
        // groupFields must be set before buildMeta and buildOrderItems run, because both methods
        // read it.
        this.groupFields = info.getGroups();

        buildMeta();
        buildOrderItems();
    }

    private void buildOrderItems() {
        // With no group fields, orderItems stays null and groupCalcs (set in buildMeta) also stays
        // null.
        if (groupFields != null && groupFields.length > 0) {
            String[] orderKeys = info.getGroups();
            this.descs = info.getOrderByDescs();
            // A missing descs array becomes an all-false array of the same length, so every key
            // then gets a negated flag of true.
            if (this.descs == null) {
                this.descs = new boolean[orderKeys.length];
            }
            orderItems = new OrderItem[orderKeys.length];
            for (int i = 0; i < orderKeys.length; i++) {
                // Example: descs {false, true} gives the flags {true, false}. Because descs was
                // defaulted above, the null branch of the ternary is never taken here.
                orderItems[i] = new OrderItem(orderKeys[i], descs == null ? true : !descs[i]); // desc->asc
            }
        }
    }

    @Override
    public RowMeta createTargetRowMeta() {
        return this.rowMeta;
    }

    @Override
    public InnerRowIterator createIterator() {
        checkClosed();
        input = getInput(0);
        // The store is built on the input's row meta, so the order keys name input columns and not
        // output aliases.
        orderStore = StoreFactory.createOrderStore(input.getRowMeta(), orderItems);
        // Every input row is written before the first group is produced, so the whole input sits
        // in the store.
        orderStore.write(input.innerIterator());
        detachInputs(false);
        return new OrderBasedGroupByIterator(orderStore.getRowIterator(), groupCalcs, aggCalcs, aggregators, rowMeta);
    }

    private void buildMeta() {
        AbstractDataSet dataSet = getInput(0);
        RowMeta innerRowType = dataSet.getRowMeta();

        ExprParser parser = new ExprParser(innerRowType);

        // Each resolved aggregate expression is wrapped in an Alias. Its child is later cast to
        // IAgg, so every entry must be an aggregate call.
        Alias[] aggAliasExprs = parser.transformAlias(parser.resolve(info.getAggExprs()));
        this.aggCalcs = new Calc[aggAliasExprs.length];
        for (int i = 0; i < aggAliasExprs.length; i++) {
            aggCalcs[i] = CalcCompiler.compile(innerRowType, aggAliasExprs[i]);
        }

        ArrayList<Field> groupList = new ArrayList<Field>();
        ArrayList<Field> targetFields = new ArrayList<Field>();

        if (groupFields != null && groupFields.length > 0) {
            Alias[] groupExprs = new Alias[groupFields.length];
            this.groupCalcs = new Calc[groupFields.length];
            for (int i = 0; i < groupFields.length; i++) {
                Expr expr = parser.parse(groupFields[i]);
                groupCalcs[i] = CalcCompiler.compile(innerRowType, expr);
                groupExprs[i] = parser.transformAlias(expr);

                // The output column takes the alias name produced by transformAlias and the type
                // of the parsed expression.
                Field targetField = new Field(groupExprs[i].getAlias(), expr.getDataType());
                groupList.add(targetField);
                targetFields.add(targetField);
            }
        }

        // Aggregator i matches aggCalcs[i] and output column (group count + i).
        aggregators = new Aggregator[aggAliasExprs.length];
        for (int i = 0; i < aggAliasExprs.length; i++) {
            IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
            aggregators[i] = Aggregator.getAggregator(aggExpr.getFunc());
            String alias = aggAliasExprs[i].getAlias();
            DataType dataType = aggExpr.getDataType();
            Field targetField = new Field(alias, dataType);
            targetFields.add(targetField);
        }
        // Output columns are all group fields in declaration order, followed by all aggregate
        // fields.
        this.rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
    }

    @Override
    public void realClose() {
        // The null checks cover a dataset that is closed without createIterator ever having run.
        if (orderStore != null) {
            orderStore.close();
        }
        if (input != null) {
            input.close();
        }
    }

}
