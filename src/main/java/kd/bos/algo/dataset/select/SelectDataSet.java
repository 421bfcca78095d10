/*
 * Computes each output field from a compiled expression for every input row. The constructor
 * builds the output meta from the aliases and types and rejects duplicate aliases. It then
 * compiles every expression against the input and output metas into Calc objects. The iterator
 * runs all calcs into one reused SettableArrayRow. When previous-row expressions are present, the
 * finished values are copied into a second row, which each calc receives along with the next input
 * row.
 */
package kd.bos.algo.dataset.select;

import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class SelectDataSet extends AbstractDataSet {

	Alias[] exprs;
	private boolean hasPreRowExpr;
	private Calc[] calcs;
	private SettableArrayRow cacheRow;
	private RowMeta innerRowMeta;

	public SelectDataSet(AbstractDataSet dataSet, Alias[] exprs, boolean hasPreRowExpr) {
		super("Select", dataSet);
		this.exprs = exprs;
		this.hasPreRowExpr = hasPreRowExpr;
		innerRowMeta = dataSet.getRowMeta();
		rowMeta = createTargetRowMeta();
	}

	private RowMeta buildRowMeta() {
		AbstractDataSet dataSet = this.getInput(0);
		RowMeta rowMeta = dataSet.getRowMeta();
		Field[] targetFields = new Field[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			DataType dataType = exprs[i].getDataType();
			targetFields[i] = new Field(exprs[i].getAlias(), dataType);
		}
		// Aliases are compared exactly, so "A" and "a" do not clash here.
		checkDuplicateName(targetFields);
		RowMeta result = new RowMeta(targetFields);
		CompileContext cc = new CompileContext(rowMeta, result);
		calcs = new Calc[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			calcs[i] = exprs[i].compile(cc);
		}
		return result;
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
	public RowMeta createTargetRowMeta() {
		return buildRowMeta();
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();

		AbstractDataSet dataSet = this.getInput(0);
		final Iterator<Row> iter = dataSet.innerIterator();
		// Held in a field, so an iterator writes into whichever row the latest createIterator call
		// set up.
		cacheRow = new SettableArrayRow(rowMeta);
		final SettableArrayRow preRow = new SettableArrayRow(rowMeta);
		return new InnerRowIterator() {

			@Override
			public boolean _hasNext() {
				return iter.hasNext();
			}

			@Override
			public Row _next() {
				Row row = iter.next();
				// On the first row, preRow has not yet been filled from any result; without
				// previous-row expressions the calcs get null instead.
				Row result = convertRow(cacheRow, calcs, innerRowMeta, row, hasPreRowExpr ? preRow : null, rowMeta);
				if (hasPreRowExpr) {
					// Copying after computing means the calcs always see the prior row's outputs,
					// and the same cacheRow instance is returned for every row.
					for (int i = 0; i < cacheRow.size(); i++) {
						preRow.setValue(i, cacheRow.get(i));
					}
				}
				return result;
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

	private Row convertRow(SettableArrayRow row, Calc[] calcs, RowMeta innerRowMeta, Row innerRow, Row preRow,
			RowMeta targetRowType) {
		for (int i = 0; i < calcs.length; i++) {
			row.setValue(i, calcs[i].execute(innerRow, preRow));
		}
		return row;
	}

}
