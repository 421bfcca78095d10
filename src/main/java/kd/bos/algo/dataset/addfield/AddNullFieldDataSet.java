/*
 * Appends one or more columns of DataType.NullType, one per alias, to the rows of a single input
 * dataset. The output metadata lists the input fields followed by the new fields in alias order.
 * Each input row is wrapped in an AddNullFieldRow built from that metadata.
 */
package kd.bos.algo.dataset.addfield;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AddNullFieldRow;
import kd.bos.algo.dataset.InnerRowIterator;

public class AddNullFieldDataSet extends AbstractDataSet implements DataSet {
	private String[] aliases;
	private Field[] newFields;
	private DataType dataType;

	public AddNullFieldDataSet(AbstractDataSet inner, String... aliases) {
		super("AddNull", inner);
		this.dataType = DataType.NullType;
		this.aliases = aliases;
		init();
	}

	private void init() {
		// With no aliases the array is empty, and the output metadata has exactly the input's
		// fields.
		newFields = new Field[aliases.length];
		for (int i = 0; i < aliases.length; i++) {
			this.newFields[i] = new Field(aliases[i], dataType);
		}
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		RowMeta rowMeta = getInput(0).getRowMeta();
		Field[] fields = rowMeta.getFields();
		// For example, 4 input fields and aliases "a" and "b" give 6 fields, with "a" at index 4
		// and "b" at index 5.
		Field[] allFields = new Field[fields.length + this.newFields.length];
		System.arraycopy(fields, 0, allFields, 0, fields.length);
		for (int i = 0; i < newFields.length; i++) {
			allFields[fields.length + i] = newFields[i];
		}
		return new RowMeta(allFields);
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
		Iterator<Row> inner;
		RowMeta rowMeta;

		public MyIter() {
			this.inner = AddNullFieldDataSet.this.getInput(0).innerIterator();
			this.rowMeta = AddNullFieldDataSet.this.getRowMeta();
		}

		@Override
		public boolean _hasNext() {
			return this.inner.hasNext();
		}

		@Override
		public Row _next() {
			final Row innerRow = inner.next();
			return new AddNullFieldRow(this.rowMeta, innerRow);
		}

	}

}
