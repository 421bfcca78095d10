/*
 * Collects a join's parts through chained calls: on() adds key pairs, select() sets output columns
 * and hint() sets the hint. finish() then builds the data set for the chosen join type. on() and
 * select() must come before finish(), because on() reads the inputs' metadata and finish() drops
 * its references to both inputs whatever the outcome.
 */
package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.util.Tuple2;

public class JoinDataSetBuilder implements kd.bos.algo.JoinDataSet {

	/**
	 * Cleared by finish(); from then on only the data set passed these inputs refers to them.
	 */
	private transient AbstractDataSet leftDataSet;
	private transient AbstractDataSet rightDataSet;
	private JoinType joinType;
	private ArrayList<Tuple2<String, String>> onList;
	private String[] leftFields;
	private String[] rightFields;
	private JoinHint hint;// join提示词

	public JoinDataSetBuilder(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinType joinType,
			JoinHint hint) {
		onList = new ArrayList<>();
		leftDataSet.checkClosed();
		rightDataSet.checkClosed();
		this.leftDataSet = leftDataSet;
		this.rightDataSet = rightDataSet;
		this.joinType = joinType;
		this.hint = hint;
	}

	@Override
	public kd.bos.algo.JoinDataSet on(String leftField, String rightField) {
		// Both fields are looked up by name, and the left type's acceptsType check must accept the
		// right type. A mismatch fails here rather than later in finish().
		Field lf = leftDataSet.getRowMeta().getField(leftField);
		Field rf = rightDataSet.getRowMeta().getField(rightField);
		DataType dataType1 = lf.getDataType();
		DataType dataType2 = rf.getDataType();
		if (dataType1.acceptsType(dataType2) == false) {
			throw new AlgoException(String.format("Join on %s(%s) not same with %s(%s).", leftField, dataType1.getName(),
					rightField, dataType2.getName()));
		}
		onList.add(new Tuple2<>(leftField, rightField));
		return this;
	}

	@Override
	public kd.bos.algo.JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	@Override
	public kd.bos.algo.JoinDataSet select(String[] fields) {
		this.leftFields = fields;
		return this;
	}

	@Override
	public kd.bos.algo.JoinDataSet hint(JoinHint hint) {
		this.hint = hint;
		return this;
	}

	@Override
	public DataSet finish() {

		try {

			// Cross joins skip the on-clause and select checks below.
			if (joinType == JoinType.CROSS) {
				return new JvmCrossJoinDataSet(leftDataSet, rightDataSet, this);
			}

			if (onList.isEmpty()) {
				throw new AlgoException("on clause can't be null, please invoke on() before finish()");
			}

			// Only both lists missing is rejected; one null side later yields no columns for that
			// side.
			if (leftFields == null && rightFields == null) {
				throw new AlgoException(
						"leftFields and rightFields can't be null, please invoke select() before finish()");
			}

			switch (joinType) {
			case INNER:
				return new InnerJoinDataSet(leftDataSet, rightDataSet, this);
			case LEFT:
				return new LeftJoinDataSet(leftDataSet, rightDataSet, this);
			case RIGHT:
				return new RightJoinDataSet(leftDataSet, rightDataSet, this);
			case FULL:
				return new FullJoinDataSet(leftDataSet, rightDataSet, this);
			default:
				throw new UnsupportedOperationException("NOT IMPLEMENTED OF JOINTYPE:" + joinType);
			}

		} finally {
			// Runs even when a join constructor throws, so the builder never keeps the inputs
			// after finish().
			leftDataSet = null;
			rightDataSet = null;
		}

	}

	public JoinType getJoinType() {
		return joinType;
	}

	public List<Tuple2<String, String>> getOnList() {
		return onList;
	}

	public String[] getLeftFields() {
		return leftFields;
	}

	public String[] getRightFields() {
		return rightFields;

	}

	public JoinHint getJoinHint() {
		return hint;
	}
}
