/*
 * Passes through only the rows of its single input for which a filter expression evaluates to
 * true, and keeps the input's row layout as its own. The expression is compiled against the
 * input's row metadata each time an iterator is created. The iterator then pulls input rows lazily
 * and tests each one through filterRow.
 */
package kd.bos.algo.dataset.filter;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CalcCompiler;

public class FilterDataSet extends AbstractDataSet {
	private String expr;
	private Map<String, Object> params;

	public FilterDataSet(AbstractDataSet dataSet, String expr,
			Map<String, Object> params) {
		super("Filter", dataSet);
		this.expr = expr;
		this.params = params;
		this.rowMeta = createTargetRowMeta();
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet inner = getInput(0);
		final Iterator<Row> iter = inner.innerIterator();
		RowMeta rowMeta = inner.getRowMeta();
		final Calc calc = CalcCompiler.compile(rowMeta, expr, params);
		return new InnerRowIterator() {
			Row current;

			public boolean _hasNext() {
				// A matching row found by an earlier _hasNext is held here, so calling _hasNext
				// again does not skip it.
				if (this.current != null) {
					return true;
				}
				while (iter.hasNext()) {
					Row r = iter.next();
					if (FilterDataSet.this.filterRow(calc, r)) {
						this.current = r;
						return true;
					}
				}
				return false;
			}

			public Row _next() {
				Row result = this.current;
				// Clearing the buffer makes the next _hasNext advance the input again.
				this.current = null;
				return result;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	protected boolean filterRow(Calc calc, Row r) {
		// The expression must yield a non-null Boolean, since any other result fails on the cast
		// or the unboxing.
		return ((Boolean) calc.execute(r, null)).booleanValue();
	}

	@Override
	public RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	public void realClose() {
	}
}
