/*
 * Groups rows by hashing in memory first and by sorting only when that is not enough.
 * createIterator has a LimitedHashGrouper consume the input with a limit from getLimit. If build
 * reports finished and no source row is left, the hashed groups are returned directly. Otherwise
 * each batch's partial groups are written unsorted to a sequence store, fresh groupers keep
 * reading until one reports finished, and the store is then sorted on the group fields and merged
 * by OrderGrouperIterator. Meta and order items are built the same way as in
 * OrderBasedGroupByDataSet.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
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

public class SmartGroupByDataSet extends AbstractDataSet {

    private GroupbyInfo info;

    String[] groupFields;
    boolean[] descs;
    Aggregator[] aggregators;

    Calc[] groupCalcs;
    Calc[] aggCalcs;

    OrderItem[] orderItems;
    Store orderStore;
    AbstractDataSet input = null;
    LimitedHashGrouper limitHashGrouper;
    
    /**
     * System property read by getLimit on every call, so each grouper picks up its current value.
     */
    private static String KEY_GROUPBY_HASH_LIMIT = "algo.groupby.hash.limit";

    private static int default_limit = 10000;

    /**
     * An absent value or one that parseInt rejects falls back to 10000. For example, "500" gives
     * 500 and "5k" gives 10000.
     */
    private static int getLimit() {
        String limitText = System.getProperty(KEY_GROUPBY_HASH_LIMIT);
        if (limitText != null) {
            try {
                return Integer.parseInt(limitText);
            } catch (Throwable e) {
            }
        }
        return default_limit;
    }

    public SmartGroupByDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
        super("GroupBy", dataSet);
        this.info = info;
        this.groupFields = info.getGroups();

        buildMeta();
        buildOrderItems();
    }

    private void buildOrderItems() {
        if (groupFields != null && groupFields.length > 0) {
            String[] orderKeys = info.getGroups();
            this.descs = info.getOrderByDescs();
            if (this.descs == null) {
                this.descs = new boolean[orderKeys.length];
            }
            orderItems = new OrderItem[orderKeys.length];
            for (int i = 0; i < orderKeys.length; i++) {
                // descs is defaulted above, so the second argument is always the negated flag.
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

        Iterator<Row> sourceIter = input.innerIterator();

        // The grouper and the later loop share sourceIter, so each grouper continues from where
        // the previous one stopped.
        limitHashGrouper = new LimitedHashGrouper(sourceIter, groupCalcs, descs, aggCalcs, aggregators, rowMeta);
        boolean finished = limitHashGrouper.build(getLimit()); // hash in memory

        // Both conditions must hold: build reported finished and the source has no rows left.
        if (finished && !sourceIter.hasNext()) {
            detachInputs(true);
            return limitHashGrouper.getIterator(true); // order in hash
        }

        // The store uses the output row meta, because the grouper's rows are partial groups laid
        // out as group columns and then aggregates.
        Store store = StoreFactory.createSequenceStore(rowMeta);
        store.write(limitHashGrouper.getIterator(false)); // to store, without order

        // At least one more grouper runs after the first spill, and the loop stops only when a
        // build reports finished. One key may appear in several batches as separate partial rows.
        do {
            limitHashGrouper = new LimitedHashGrouper(sourceIter, groupCalcs, descs, aggCalcs, aggregators, rowMeta);
            finished = limitHashGrouper.build(getLimit()); // hash in memory
            store.write(limitHashGrouper.getIterator(false)); // to store, without order
        } while (!finished);

        // Sorting brings the partial rows for each key together, so OrderGrouperIterator can merge
        // them by adjacency.
        orderStore = StoreFactory.createOrderStore(rowMeta, orderItems);
        orderStore.write(store.getRowIterator());
        // The sequence store is closed once its rows have been copied into the order store.
        store.close();

        detachInputs(false);
        // The group count tells OrderGrouperIterator how many leading columns form the key.
        return new OrderGrouperIterator(orderStore.getRowIterator(), groupCalcs.length, aggregators, rowMeta);
    }

    private void buildMeta() {
        AbstractDataSet dataSet = getInput(0);
        RowMeta innerRowType = dataSet.getRowMeta();

        ExprParser parser = new ExprParser(innerRowType);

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

                Field targetField = new Field(groupExprs[i].getAlias(), expr.getDataType());
                groupList.add(targetField);
                targetFields.add(targetField);
            }
        }

        aggregators = new Aggregator[aggAliasExprs.length];
        for (int i = 0; i < aggAliasExprs.length; i++) {
            IAgg aggExpr = (IAgg) aggAliasExprs[i].getChild();
            aggregators[i] = Aggregator.getAggregator(aggExpr.getFunc());
            String alias = aggAliasExprs[i].getAlias();
            DataType dataType = aggExpr.getDataType();
            Field targetField = new Field(alias, dataType);
            targetFields.add(targetField);
        }
        this.rowMeta = new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
    }

    @Override
    public void realClose() {
        // Only the order store and the input are closed here. The sequence store was already
        // closed in createIterator.
        if (orderStore != null) {
            orderStore.close();
        }
        if (input != null) {
            input.close();
        }
    }

}
