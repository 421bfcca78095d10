/*
 * Aggregates the entire input into a single row that has no group columns. buildMeta compiles the
 * aggregate calcs and an output meta made only of aggregate fields. createIterator opens the input
 * iterator and stores it in iter. nextGroup drains that iterator, so it must run only after
 * createIterator. An empty input yields no row at all, not a row of empty aggregates.
 */
package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.agg.IAgg;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;

public class SingleGroupByDataSet extends AbstractDataSet {

    private GroupbyInfo info;

    Aggregator[] aggregators;

    /**
     * Set by each createIterator call and read by nextGroup.
     */
    Iterator<Row> iter;
    Calc[] aggCalcs;

    public SingleGroupByDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
        super("SingleGroupBy", dataSet);
        this.info = info;
        buildMeta();
    }

    @Override
    public RowMeta createTargetRowMeta() {
        return this.rowMeta;
    }

    @Override
    public InnerRowIterator createIterator() {
        checkClosed();
        AbstractDataSet dataSet = getInput(0);
        iter = dataSet.innerIterator();
        // This hasNext check does not consume a row, so the first row is still available to
        // nextGroup.
        if (!iter.hasNext()) {
            return InnerRowIterator.EMPTY;
        }
        return new InnerRowIterator() {
            // The nexted flag limits the returned iterator to exactly one row. A second _next
            // throws NoSuchElementException.
            boolean nexted = false;
            @Override
            public boolean _hasNext() {
                return !nexted;
            }

            @Override
            public Row _next() {
                if (nexted) {
                    throw new NoSuchElementException();
                }
                // nextGroup reads the input to its end before the single row is returned.
                Row next = nextGroup();
                nexted = true;
                return next;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
            
        };
    }

    private void buildMeta() {
        AbstractDataSet dataSet = getInput(0);
        RowMeta innerRowType = dataSet.getRowMeta();

        ExprParser parser = new ExprParser(innerRowType);

        Alias[] aggAliasExprs = parser.transformAlias(parser.resolve(info.getAggExprs()));
        // aggCalcs[i] lines up with aggregators[i] and with output column i.
        this.aggCalcs = CalcCompiler.compile(innerRowType, aggAliasExprs);

        ArrayList<Field> targetFields = new ArrayList<Field>();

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

    public Row nextGroup() {
        // Accumulators start as null, and appendValue folds in each row's value one at a time.
        Object[] aggValues = new Object[aggregators.length];

        while (iter.hasNext()) {
            Row row = iter.next();
            for (int i = 0; i < aggregators.length; i++) {
                Object v = aggCalcs[i].execute(row, null);
                aggValues[i] = aggregators[i].appendValue(aggValues[i], v);
            }
        }
        return makeTargetRow(aggValues);
    }

    private Row makeTargetRow(Object[] aggValues) {
        Object[] values = new Object[aggValues.length];
        for (int i = 0; i < aggValues.length; i++) {
            // getValue turns each accumulated partial into the final value stored in the row.
            values[i] = aggregators[i].getValue(aggValues[i]);
        }
        return RowFactory.createRow(this.rowMeta, values);
    }

    @Override
    public void realClose() {
    }

}
