/*
 * Appends one computed column to the rows of a single input dataset. The constructor parses the
 * expression against the input's row metadata and compiles it into a Calc, and the parsed
 * expression's type becomes the new field's type. The output metadata is the input fields followed
 * by that field. Iteration wraps each input row: a fixed-value row when the compiled Calc is a
 * constant, otherwise a row that gets its value from the compiled expression.
 */
package kd.bos.algo.dataset.addfield;

import java.util.Iterator;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.NewFieldRow;
import kd.bos.algo.dataset.NewFieldValueRow;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;
import kd.bos.algo.sql.tree.calc.ConstantCalc;

public class AddFieldDataSet extends AbstractDataSet implements DataSet {
	private String expr;
	private String alias;
	private Field newField;
	private Calc calc;

	public AddFieldDataSet(AbstractDataSet inner, String expr, String alias) {
		this("AddField", inner, expr, alias);
	}

	public AddFieldDataSet(String dataSetName, AbstractDataSet inner, String expr, String alias) {
		super(dataSetName, inner);
		this.expr = expr;
		this.alias = alias;
		// init runs after super(...) because it reads the row metadata of input 0.
		init();
	}

	private void init() {
		// Parsing and compiling happen once per dataset, not once per row.
		RowMeta rowMeta = getInput(0).getRowMeta();
		ExprParser parser = new ExprParser(rowMeta);
		Expr newExpr = parser.parse(this.expr);
		this.calc = CalcCompiler.compile(rowMeta, newExpr);
		DataType dataType = newExpr.getDataType();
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
		// A constant expression gives every row the same value, so that value is fetched once and
		// shared instead of being recomputed for each row.
		if (this.calc instanceof ConstantCalc) {
			return new ConstantIter(((ConstantCalc) this.calc).getValue());
		}
		return new MyIter();
	}

	@Override
	public void realClose() {

	}

	class MyIter extends InnerRowIterator {
		Iterator<Row> inner;
		RowMeta rowMeta;
		int newIndex;

		public MyIter() {
			this.inner = AddFieldDataSet.this.getInput(0).innerIterator();
			this.rowMeta = AddFieldDataSet.this.getRowMeta();
			// The new column is the last field of the output metadata. For example, an input with
			// 3 fields puts it at index 3.
			this.newIndex = rowMeta.getFieldCount() - 1;
		}

		@Override
		public boolean _hasNext() {
			return this.inner.hasNext();
		}

		@Override
		public Row _next() {
			final Row innerRow = inner.next();
			// The value is not computed here. It is handed to NewFieldRow as a supplier that
			// captures this particular input row, so evaluation always runs against the row it
			// belongs to.
			Supplier<Object> valueSupplier = () -> AddFieldDataSet.this.calc.execute(innerRow, null);
			return new NewFieldRow(this.rowMeta, innerRow, newIndex, valueSupplier);
		}

	}

	class ConstantIter extends InnerRowIterator {
		Iterator<Row> inner;
		RowMeta rowMeta;
		int newIndex;
		private Object value;

		public ConstantIter(Object value) {
			this.value = value;
			this.inner = AddFieldDataSet.this.getInput(0).innerIterator();
			this.rowMeta = AddFieldDataSet.this.getRowMeta();
			this.newIndex = rowMeta.getFieldCount() - 1;
		}

		@Override
		public boolean _hasNext() {
			return this.inner.hasNext();
		}

		@Override
		public Row _next() {
			final Row innerRow = inner.next();
			return new NewFieldValueRow(this.rowMeta, innerRow, newIndex, value);
		}

	}

}
