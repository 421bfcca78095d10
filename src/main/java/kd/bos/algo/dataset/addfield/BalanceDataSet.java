/*
 * Appends a running-total column to a single input dataset. For each row, the numeric expression
 * is evaluated and added to the sum of all earlier rows, and the new column holds that cumulative
 * value. The expression is parsed and compiled once at construction and must be numeric. Each
 * iterator keeps its own accumulator, so starting a new iteration restarts the sum from the first
 * row.
 */
package kd.bos.algo.dataset.addfield;

import java.util.Iterator;
import java.util.function.Supplier;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.NewFieldRow;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.util.Aggregator;

public class BalanceDataSet extends AbstractDataSet implements DataSet {
	private String expr;
	private String alias;
	private Field newField;
	private Calc calc;

	public BalanceDataSet(AbstractDataSet inner, String expr, String alias) {
		this("Balance", inner, expr, alias);
	}

	public BalanceDataSet(String dataSetName, AbstractDataSet inner, String expr, String alias) {
		super(dataSetName, inner);
		this.expr = expr;
		this.alias = alias;
		init();
	}

	private void init() {
		RowMeta rowMeta = getInput(0).getRowMeta();
		ExprParser parser = new ExprParser(rowMeta);
		Expr newExpr = parser.parse(this.expr);
		this.calc = CalcCompiler.compile(rowMeta, newExpr);
		DataType dataType = newExpr.getDataType();
		// Non-numeric expression types are rejected here, before any row is read, because the
		// column's values are fed to a sum aggregator.
		if (!(dataType instanceof NumericType)) {
			throw new AlgoException("addBalance Field should be numeric type.");
		}
		this.newField = new Field(alias, dataType);
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		RowMeta rowMeta = getInput(0).getRowMeta();
		Field[] fields = rowMeta.getFields();
		Field[] newFields = new Field[fields.length + 1];
		System.arraycopy(fields, 0, newFields, 0, fields.length);
		newFields[fields.length] = newField;
		return new RowMeta(newFields);
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		return new MyIter();
	}

	@Override
	public void realClose() {

	}

	class MyIter extends InnerRowIterator {
		Aggregator agg;
		/**
		 * The accumulator starts as null and lives in the iterator, not the dataset, so two
		 * iterators over the same dataset each compute their own totals.
		 */
		Object aggValue = null;
		Iterator<Row> inner;
		RowMeta rowMeta;
		int newIndex;

		public MyIter() {
			this.agg = Aggregator.getAggregator("sum");
			this.inner = BalanceDataSet.this.getInput(0).innerIterator();
			this.rowMeta = BalanceDataSet.this.getRowMeta();
			this.newIndex = rowMeta.getFieldCount() - 1;
		}

		@Override
		public boolean _hasNext() {
			return this.inner.hasNext();
		}

		@Override
		public Row _next() {
			final Row innerRow = inner.next();
			// For example, expression values 5, 3 and -2 on successive rows give balances 5, 8 and
			// 6.
			Object newValue = BalanceDataSet.this.calc.execute(innerRow, null);
			// running sum of the expression over all rows read so far
			this.aggValue = agg.appendValue(this.aggValue, newValue);
			// The balance is copied into a final local so the supplier returns this row's total
			// rather than the accumulator's value after later rows.
			final Object balance = agg.getValue(this.aggValue);
			Supplier<Object> valueSupplier = () -> {
				return balance;
			};
			return new NewFieldRow(this.rowMeta, innerRow, newIndex, valueSupplier);
		}

	}

}
