/*
 * Produces the Cartesian product of two inputs: each left row is paired with every right row, and
 * each pair becomes one output row whose columns are computed by expressions compiled from the
 * builder's left and right field lists. createTargetRowMeta builds the output RowMeta and fills
 * leftCalcs and rightCalcs, which makeTargetRow hands to every CrossJoinRow. The row meta must
 * therefore be built before any row is made. The iterator streams the left input but first copies
 * the whole right input into rightStore, then replays it once per left row. realClose releases
 * that store.
 */
package kd.bos.algo.dataset.join;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Supplier;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.ExprParser;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class JvmCrossJoinDataSet extends AbstractDataSet {

	private JoinDataSetBuilder builder;

	/**
	 * Compiled against the left input's row meta, one per left field in output order; null until
	 * createTargetRowMeta runs.
	 */
	private Calc[] leftCalcs;

	private Calc[] rightCalcs;

	/**
	 * Holds every right row for replay; it is created only when the left input has at least one
	 * row, so it can still be null when realClose runs.
	 */
	private Store rightStore;

	public JvmCrossJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet,
			JoinDataSetBuilder builder) {
		super("CrossJoin", leftDataSet.getEnvironment(),
				Lists.<AbstractDataSet> newArrayList(leftDataSet, rightDataSet));
		this.builder = builder;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		String[] leftFields = builder.getLeftFields();
		String[] rightFields = builder.getRightFields();

		// A null field list means the output has no columns from that side; the rows still
		// multiply the row count.
		if (leftFields == null) {
			leftFields = new String[0];
		}
		if (rightFields == null) {
			rightFields = new String[0];
		}

		ArrayList<Field> targetFields = new ArrayList<>();

		// Aliases from both sides share this set, so a right field whose alias equals a left one
		// is rejected rather than shadowed; one side must be renamed to cross-join inputs with
		// common column names.
		HashSet<String> duplicate = new HashSet<>();

		AbstractDataSet leftDataSet = getInput(0);
		AbstractDataSet rightDataSet = getInput(1);

		RowMeta leftRowMeta = leftDataSet.getRowMeta();
		RowMeta rightRowMeta = rightDataSet.getRowMeta();

		leftCalcs = new Calc[leftFields.length];
		rightCalcs = new Calc[rightFields.length];

		ExprParser parser = new ExprParser(leftRowMeta);
		CompileContext cc = new CompileContext(leftRowMeta);

		// Left fields are added first, so output column i below leftFields.length matches
		// leftCalcs[i], and right field i becomes column leftFields.length + i.
		for (int i = 0; i < leftFields.length; i++) {
			String s = leftFields[i];
			Expr expr = parser.parse(s);
			Alias aliasExpr = parser.transformAlias(expr);

			if (!duplicate.add(aliasExpr.getAlias())) {
				throw new AlgoException("Duplicated fields :" + aliasExpr.getAlias());
			}

			Field field = new Field(aliasExpr.getAlias(), aliasExpr.getDataType());

			targetFields.add(field);
			leftCalcs[i] = expr.compile(cc);
		}

		// A fresh parser and context are bound to the right row meta, so right field names resolve
		// against the right input.
		parser = new ExprParser(rightRowMeta);
		cc = new CompileContext(rightRowMeta);
		for (int i = 0; i < rightFields.length; i++) {
			String s = rightFields[i];
			Expr expr = parser.parse(s);
			Alias aliasExpr = parser.transformAlias(expr);

			if (!duplicate.add(aliasExpr.getAlias())) {
				throw new AlgoException("Ambulous fields :" + aliasExpr.getAlias());
			}

			Field field = new Field(aliasExpr.getAlias(), aliasExpr.getDataType());

			targetFields.add(field);
			rightCalcs[i] = expr.compile(cc);
		}

		return new RowMeta(targetFields.toArray(new Field[targetFields.size()]));
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		// makeTargetRow needs the row meta and the calcs that building it fills
		getRowMeta();
		return _createIterator();
	}

	protected InnerRowIterator _createIterator() {
		AbstractDataSet leftDataSet = getInput(0);
		AbstractDataSet rightDataSet = getInput(1);


		return new MyIterator(leftDataSet, rightDataSet);

	}

	/**
	 * Yields pairs in left-major order: with left rows L1, L2 and right rows R1, R2, R3 the output
	 * is L1R1, L1R2, L1R3, L2R1, L2R2, L2R3, six rows in all.
	 */
	public class MyIterator extends InnerRowIterator {

		Iterator<Row> leftIter;
		Iterator<Row> rightIter;

		Row leftRow, rightRow;

		/**
		 * Set when either input has no rows; the product is then empty, and the row and iterator
		 * fields may be left unset.
		 */
		boolean empty = false;

		Supplier<Iterator<Row>> rightIterSupplier = null;

		public MyIterator(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet) {
			leftIter = leftDataSet.innerIterator();

			// An empty left input stops here, before the right input is read or stored.
			if (!leftIter.hasNext()) {
				empty = true;
				return;
			}

			rightStore = StoreFactory.createSequenceStore(rightDataSet.getRowMeta());
			rightStore.write(rightDataSet.innerIterator());

			// The lambda captures this local, so replays read the store built for this iterator
			// even if the field is later reassigned.
			Store store = rightStore;
			rightIterSupplier = () -> store.getRowIterator();

			rightIter = rightIterSupplier.get();

			// Once the store is known to be non-empty, _next can call next() on a fresh replay
			// without checking hasNext.
			if (!rightIter.hasNext()) {
				empty = true;
				return;
			}

			// leftRow is primed here because _next only advances the left side after the current
			// pass over the right rows runs out.
			leftRow = leftIter.next();

		}

		@Override
		public boolean _hasNext() {
			if (empty) {
				return false;
			}
			// The store holds at least one row, so any remaining left row guarantees at least one
			// more pair; no look-ahead into a new replay is needed.
			if (rightIter.hasNext()) {
				return true;
			}

			if (leftIter.hasNext()) {
				return true;
			}

			return false;
		}

		@Override
		public Row _next() {
			if (empty) {
				return null;
			}
			if (rightIter.hasNext()) {
				rightRow = rightIter.next();
				return makeTargetRow(leftRow, rightRow);
			} else {
				if (leftIter.hasNext()) {
					leftRow = leftIter.next();
					// Each new left row starts another full pass over the stored right rows.
					rightIter = rightIterSupplier.get(); // reset
					rightRow = rightIter.next();
					return makeTargetRow(leftRow, rightRow);
				}
			}

			return null;
		}

	}

	/**
	 * The casts require both inputs to yield AbstractRow instances; any other Row type throws
	 * ClassCastException here.
	 */
	protected Row makeTargetRow(Row leftRow, Row rightRow) {
		return new CrossJoinRow(this.rowMeta, leftCalcs, rightCalcs, (AbstractRow) leftRow, (AbstractRow) rightRow);
	}

	@Override
	public void realClose() {
		if (rightStore != null) {
			rightStore.close();
		}
	}
}
