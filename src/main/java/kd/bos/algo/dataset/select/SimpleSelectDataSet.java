/*
 * Selects and renames input columns without computing anything. The constructor rejects duplicate
 * output aliases, builds the output meta from the given fields, and resolves each referenced input
 * name to its index once. The iterator wraps every input row in one reused MappedSelectRow that
 * reads through the alias map and the position array.
 */
package kd.bos.algo.dataset.select;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.MappedSelectRow;

public class SimpleSelectDataSet extends AbstractDataSet {

	private Map<String, Integer> fieldIndexMapper = new HashMap<String, Integer>(4);
	private int[] fieldIndexIntMapper = null;

	public SimpleSelectDataSet(AbstractDataSet dataSet, String[] fieldRefs, Field[] targetFields) {
		super("SimpleSelect", dataSet);
		checkDuplicateName(targetFields);
		this.rowMeta = new RowMeta(targetFields);

		RowMeta rm = dataSet.getRowMeta();
		fieldIndexIntMapper = new int[fieldRefs.length];
		for (int i = 0; i < fieldRefs.length; i++) {
			Field field = targetFields[i];
			String alias = field.getAlias();
			// fieldRefs and targetFields are paired by position. Example: refs ["b","a"] over
			// input fields a,b give the mapper [1,0], and the map is keyed by the output aliases.
			int index = rm.getFieldIndex(fieldRefs[i]);
			fieldIndexIntMapper[i] = index;
			fieldIndexMapper.put(alias, index);
		}
	}

	@Override
	public RowMeta createTargetRowMeta() {
		// The meta was fixed in the constructor, so nothing is rebuilt here.
		return this.rowMeta;
	}

	private void checkDuplicateName(Field[] targetFields) {
		HashSet<String> set = new HashSet<String>();
		for (int i = 0; i < targetFields.length; i++) {
			if (!set.add(targetFields[i].getAlias())) {
				throw new AlgoException("Duplicated field alias: " + targetFields[i].getAlias());
			}
		}
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();

		AbstractDataSet dataSet = this.getInput(0);
		final Iterator<Row> iter = dataSet.innerIterator();
		final MappedSelectRow cursor = new MappedSelectRow(this.getRowMeta(), fieldIndexMapper, fieldIndexIntMapper);

		return new InnerRowIterator() {

			@Override
			public boolean _hasNext() {
				return iter.hasNext();
			}

			@Override
			public Row _next() {
				Row row = iter.next();
				// The same cursor object is returned for every row, pointing at the latest input
				// row.
				cursor.setRow(row);
				return cursor;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		};
	}

	@Override
	public void realClose() {
	}

}
