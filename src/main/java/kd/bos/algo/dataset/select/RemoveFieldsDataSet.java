/*
 * Drops the named fields from each input row. The constructor works out the layout of the kept
 * fields once. It fills a map from alias to input index and an array from output position to input
 * index. The iterator then wraps every input row in one reused MappedSelectRow that reads through
 * those two mappings, so each call returns the same object pointed at the latest input row.
 */
package kd.bos.algo.dataset.select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.MappedSelectRow;

public class RemoveFieldsDataSet extends AbstractDataSet {

	private String[] removeFields;
	private Map<String, Integer> fieldIndexMap = new HashMap<String, Integer>(4);
	private int[] fieldIndexIntMapper = null;

	public RemoveFieldsDataSet(AbstractDataSet dataSet, String[] fields) {
		super("Remove", dataSet);
		this.removeFields = fields;
		// Sized to hold every input field; createTargetRowMeta trims it to the number of kept
		// fields, so unmatched or repeated names in fields are tolerated.
		this.fieldIndexIntMapper = new int[dataSet.getRowMeta().getFieldCount()];
		this.rowMeta = createTargetRowMeta();
	}

	@Override
	public RowMeta createTargetRowMeta() {
		AbstractDataSet dataSet = this.getInput(0);
		RowMeta rowMeta = dataSet.getRowMeta();
		ArrayList<Field> targetFields = new ArrayList<Field>();
		HashSet<String> set = new HashSet<String>();
		// Names are compared in lower case, so removal ignores case, and names that match no input
		// field have no effect.
		for (String alias : removeFields) {
			set.add(alias.toLowerCase());
		}
		int intIndexPos = 0;
		for (int i = 0; i < rowMeta.getFieldCount(); i++) {
			Field field = rowMeta.getField(i);
			if (!set.contains(field.getAlias().toLowerCase())) {
				targetFields.add(field);
				fieldIndexMap.put(field.getAlias(), i);
				// Example: input fields a,b,c with "B" removed give the mapper [0,2] and the map
				// {a=0,c=2}; map keys keep the input alias's original case.
				fieldIndexIntMapper[intIndexPos++] = i;
			}
		}
		fieldIndexIntMapper = Arrays.copyOf(fieldIndexIntMapper, intIndexPos);

		return new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();

		AbstractDataSet dataSet = this.getInput(0);
		final Iterator<Row> iter = dataSet.innerIterator();
		final MappedSelectRow cursor = new MappedSelectRow(this.getRowMeta(), fieldIndexMap, fieldIndexIntMapper);

		return new InnerRowIterator() {

			@Override
			public boolean _hasNext() {
				return iter.hasNext();
			}

			@Override
			public Row _next() {
				Row row = iter.next();
				// The cursor is shared across calls, so a caller that keeps a row past the next
				// call sees it change.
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
