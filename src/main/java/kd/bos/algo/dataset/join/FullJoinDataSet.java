/*
 * Produces the full-join result by streaming both inputs through a hybrid hash joiner, with the
 * left input as the probe side and the right input as the build side. Each side's row metadata
 * yields a serializer and a key comparator over the join-on order items, and a pair comparator
 * links the two for key matching. Joined pairs become output rows through makeTargetRow. The
 * joiner is kept in a field so realClose can release it.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.join.hhj.HhjJoinFunction;
import kd.bos.algo.dataset.join.hhj.HybridHashJoiner;
import kd.bos.algo.dataset.store.flk.RowConvert;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.typeutils.GenericPairComparator;
import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.common.typeutils.TypePairComparator;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.util.MutableObjectIterator;

public class FullJoinDataSet extends JoinDataSet {

	
	/**
	 * Set by createIterator and released by realClose; it stays null until an iterator has been
	 * created.
	 */
	private HybridHashJoiner hhj = null;
	
	
	public FullJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super("FullJoin", leftDataSet, rightDataSet, builder);
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		final AbstractDataSet leftDataSet = super.getInput(0);
		final AbstractDataSet rightDataSet = super.getInput(1);
		
		final RowMeta leftRowMeta = leftDataSet.getRowMeta();
		final RowMeta rightRowMeta = rightDataSet.getRowMeta();

		RowXTypeInfo probeTypeInfo = TypeUtil.toRowXType(leftRowMeta);
		TypeSerializer<RowX> probeSerializer = probeTypeInfo.createSerializer(leftRowMeta);
		TypeComparator<RowX> probeComparator = probeTypeInfo.createComparator(leftRowMeta, leftOrderItems);
			
		RowXTypeInfo buildTypeInfo = TypeUtil.toRowXType(rightRowMeta);
		TypeSerializer<RowX> buildSerializer = buildTypeInfo.createSerializer(rightRowMeta);
		TypeComparator<RowX> buildComparator = buildTypeInfo.createComparator(rightRowMeta, rightOrderItems);
		
		// The raw pair comparator is cast to the typed form; it matches a probe key against a
		// build key through the two comparators above.
		TypePairComparator<RowX, RowX> recordPairComparator = (TypePairComparator)new GenericPairComparator(probeComparator, buildComparator);
		
		
		MutableObjectIterator<RowX> probeX = RowConvert.toMutableRowXIterator(leftRowMeta, leftDataSet.innerIterator());
		MutableObjectIterator<RowX> buildX = RowConvert.toMutableRowXIterator(rightRowMeta, rightDataSet.innerIterator());
		HhjJoinFunction func = new HhjJoinFunction() {
			
			@Override
			public Row join(RowX probeRowX, RowX buildRowX) {
				// Each RowX is turned back into a Row with its own side's metadata, so the left
				// and right calcs read fields at the positions they were compiled against.
				return FullJoinDataSet.this.makeTargetRow(RowConvert.toRow(leftRowMeta, probeRowX), RowConvert.toRow(rightRowMeta, buildRowX));
			}
		};
		
		
		try {

			// Apart from the data set name, these three flag values are the only setup that
			// differs from the inner join.
			hhj = new HybridHashJoiner(probeX, buildX, 
					probeSerializer, probeComparator,
					buildSerializer, buildComparator,
					recordPairComparator, 1.0,
					true,
					true,
					false,
					func);
			
			hhj.open();
			return InnerRowIterator.wrapper(hhj.getRowIterator());
			
		}catch(Exception e) {
			// If construction or open() fails, the joiner is closed before the error leaves. An
			// AlgoException is rethrown as is, and any other exception is wrapped in one.
			if(hhj != null) {
				hhj.close();
			}
			if(e instanceof AlgoException) {
				throw (AlgoException)e;
			}
			throw new AlgoException(e);
		}
	}

	@Override
	public void realClose() {
		if(hhj != null) {
			hhj.close();
		}
	}

}
