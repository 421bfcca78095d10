/*
 * Describes a join of two datasets as a fluent builder. on() collects key pairs. select() resolves
 * each requested field to a side and a column index in that side's RowMeta. hint() and withFunc()
 * store options, and the getters expose the accumulated state to whatever executes the join.
 * createRowMeta derives the output schema from that same state, giving func priority over the
 * selection.
 */
package kd.bos.algox;

import java.util.ArrayList;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.core.AbstractDataSetX;
import kd.bos.algox.core.JobContext;
import kd.bos.algox.core.JoinSelectedField;

public class JoinDataSetX extends AbstractDataSetX {
	private JoinType joinType;
	/**
	 * Key pairs hold the left field name first, then the right one, in call order; duplicates are
	 * kept.
	 */
	private ArrayList<Tuple2<String, String>> onList = new ArrayList<>();
	private AbstractDataSetX leftDataSet;
	private AbstractDataSetX rightDataSet;
	/**
	 * Output columns in call order, each holding its side, source column index and optional alias;
	 * an empty list means all columns of both sides.
	 */
	private ArrayList<JoinSelectedField> selectFields = new ArrayList<>();
	private JoinHint hint;
	/**
	 * When set, its result row meta replaces the selection entirely in createRowMeta.
	 */
	private JoinFunction func;

	public JoinDataSetX(JobContext context, DataSetX source1, DataSetX source2, JoinType joinType) {
		super(context, source1, source2);
		// Both sources must be AbstractDataSetX instances, or these casts throw
		// ClassCastException.
		this.leftDataSet = (AbstractDataSetX) source1;
		this.rightDataSet = (AbstractDataSetX) source2;
		this.joinType = joinType;
	}

	public JoinDataSetX on(String leftField, String rightField) {
		onList.add(new Tuple2<>(leftField, rightField));
		return this;
	}

	/**
	 * Left entries may carry a "left." prefix and right entries a "right." prefix; the prefix is
	 * stripped before the split on a space, so "left.id lid" selects id with alias lid. A null
	 * array is simply skipped.
	 */
	public JoinDataSetX select(String[] leftFields, String[] rightFields) {
		if (leftFields != null) {
			for (String expr : leftFields) {
				String alias = null;
				String name;
				if (expr.startsWith("left.")) {
					name = expr.substring(5);
				} else {
					name = expr;
				}
				String[] parts = name.split(" ");
				// More than one space, as in "a b c", yields three parts and is rejected.
				if (parts.length > 2) {
					throw new AlgoException("Illegal field: " + expr);
				}
				if (parts.length == 2) {
					name = parts[0];
					alias = parts[1];
				}
				addField(true, name, alias, expr);
			}
		}
		if (rightFields != null) {
			for (String expr : rightFields) {
				String alias = null;
				String name;
				if (expr.startsWith("right.")) {
					name = expr.substring(6);
				} else {
					name = expr;
				}
				String[] parts = name.split(" ");
				if (parts.length > 2) {
					throw new AlgoException("Illegal field: " + expr);
				}
				if (parts.length == 2) {
					name = parts[0];
					alias = parts[1];
				}
				// A negative index is treated as the field being absent from the right dataset.
				int index = rightDataSet.getRowMeta().getFieldIndex(name, false);
				if (index < 0) {
					throw new AlgoException("Field " + expr + " not found.");
				}
				selectFields.add(new JoinSelectedField(false, name, index, alias));
			}
		}
		return this;
	}

	/**
	 * Looks the name up only on the chosen side and records that side's column index.
	 */
	private void addField(boolean left, String name, String alias, String expr) {
		AbstractDataSetX x = left ? leftDataSet : rightDataSet;
		int index = x.getRowMeta().getFieldIndex(name, false);
		if (index < 0) {
			throw new AlgoException("Field " + expr + " not found.");
		}
		selectFields.add(new JoinSelectedField(left, name, index, alias));
	}

	@Override
	public JoinDataSetX select(String... fields) {
		for (String expr : fields) {
			String alias = null;
			String[] parts = expr.split(" ");
			if (parts.length > 2) {
				throw new AlgoException("Illegal field: " + expr);
			}
			if (parts.length == 2) {
				expr = parts[0];
				alias = parts[1];
			}
			if (expr.startsWith("left.")) {
				addField(true, expr.substring(5), alias, expr);
			} else if (expr.startsWith("right.")) {
				addField(false, expr.substring(6), alias, expr);
			} else {
				int index = leftDataSet.getRowMeta().getFieldIndex(expr, false);
				if (index < 0) {
					index = rightDataSet.getRowMeta().getFieldIndex(expr, false);
					if (index < 0) {
						throw new AlgoException("Field " + expr + " not found.");
					}
					selectFields.add(new JoinSelectedField(false, expr, index, alias));
				} else {
					selectFields.add(new JoinSelectedField(true, expr, index, alias));
				}
			}
		}
		return this;
	}

	public JoinDataSetX withFunc(JoinFunction func) {
		this.func = func;
		return this;
	}

	public JoinDataSetX hint(JoinHint hint) {
		this.hint = hint;
		return this;
	}

	@Override
	protected RowMeta createRowMeta() {
		if (func != null) {
			return func.getResultRowMeta();
		}
		if (selectFields.isEmpty()) {
			return createFullRowMeta();
		}
		ArrayList<Field> fields = new ArrayList<>();
		for (JoinSelectedField sf : selectFields) {
			if (sf.left) {
				Field f = leftDataSet.getRowMeta().getField(sf.fieldIndex);
				// The output column takes the alias as its name and the data type of the source
				// column.
				fields.add(new Field(sf.alias, f.getDataType()));
			} else {
				Field f = rightDataSet.getRowMeta().getField(sf.fieldIndex);
				fields.add(new Field(sf.alias, f.getDataType()));
			}
		}
		return new RowMeta(fields.toArray(new Field[fields.size()]));
	}

	/**
	 * Left columns come first, then right ones, unchanged: left (a, b) and right (c) give (a, b,
	 * c).
	 */
	private RowMeta createFullRowMeta() {
		ArrayList<Field> fields = new ArrayList<>();
		for (Field field : leftDataSet.getRowMeta().getFields()) {
			fields.add(field);
		}
		for (Field field : rightDataSet.getRowMeta().getFields()) {
			fields.add(field);
		}
		return new RowMeta(fields.toArray(new Field[fields.size()]));
	}

	public JoinType getJoinType() {
		return joinType;
	}

	/**
	 * This returns the live list, so changes made by a caller alter this join's keys.
	 */
	public ArrayList<Tuple2<String, String>> getOnList() {
		return onList;
	}

	public ArrayList<JoinSelectedField> getSelectFields() {
		return selectFields;
	}

	public JoinHint getHint() {
		return hint;
	}

	public JoinFunction getFunc() {
		return func;
	}
}
