/*
 * Builds an in-memory cube from a data set. Each row's dimension keys are resolved to members, and
 * its measure values are aggregated per member combination. Each row is also rolled up to parent
 * and total members. One bitset per dimension records which members received data; appendRow and
 * the parent rollup set these bits, and the scan's member filters read them. build must run before
 * toCubeSet. toCubeSet walks every dimension's filtered members in odometer order and keeps each
 * combination that has stored values.
 */
package kd.bos.algox.cube.local;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.IntBitSet;
import kd.bos.algox.cube.Cube;
import kd.bos.algox.cube.CubeMeta;
import kd.bos.algox.cube.CubeRow;
import kd.bos.algox.cube.CubeSet;
import kd.bos.algox.cube.DimUsage;
import kd.bos.algox.cube.Dimension;
import kd.bos.algox.cube.MeasureMeta;
import kd.bos.algox.cube.Member;
import kd.bos.algox.cube.a.ArrayCubeRow;
import kd.bos.algox.cube.a.MemberContext;

public class MemCubeEngine0 {
	private final Cube cube;
	private DataSet dataSet;
	
	private final RowMeta rowMeta; // 数据集的行描述
	private final CubeMeta cubeMeta; // 模型的元数据
	private final Dimension[] dimensions;
	private final DimUsage[] dimUsages;
	private final MeasureMeta[] measureMetas;
	/**
	 * Column index in the data set for each dimension usage, aligned with dimUsages.
	 */
	private final int[] dimFieldIndexInDataSets;
	private final int[] measureFieldIndexInDataSets;
	private final int dimCount;
	private final int measureCount;
	/**
	 * One bitset per dimension, indexed by member global order; a set bit means the member has
	 * data directly or through a parent rollup.
	 */
	private final IntBitSet[] memberHasDataBitSets;
	private final Aggregator[] aggregators;
	
	private int pkIdNotFoundCount = 0;
	private int memberNotFoundCount = 0;
	/**
	 * Counts rows dropped because a key was null or had no member.
	 */
	private int ignoreRowCount = 0;
	
	/**
	 * While false, a null key or an unknown member only increments a counter and the row is
	 * dropped instead of failing.
	 */
	private boolean throwExceptionWhenMemberNotFound = false;
	private boolean throwExceptionWhenPkIdNotFound = false;
	
	private CubeData cubeData;
	
	/**
	 * Resolves dimensions, column indexes and one aggregator per measure up front, so that per-row
	 * work in appendRow is only array lookups.
	 */
	public MemCubeEngine0(Cube cube, DataSet dataSet) {
		super();
		this.cube = cube;
		this.dataSet = dataSet;
		cubeMeta = cube.getMeta();
		dimUsages = cubeMeta.getDimUsages();
		this.rowMeta = dataSet.getRowMeta();
		measureMetas = cubeMeta.getMeasures();
		dimCount = dimUsages.length;
		measureCount = measureMetas.length;
		this.dimensions = new Dimension[dimCount];
		memberHasDataBitSets = new IntBitSet[dimCount];
		dimFieldIndexInDataSets = new int[dimCount];
		measureFieldIndexInDataSets = new int[measureCount];
		aggregators = new Aggregator[measureCount];
		for(int i=0;i<dimCount;i++) {
			dimensions[i] = cube.getDimension(dimUsages[i].getDimId());
			memberHasDataBitSets[i] = createIntBitSet();
			dimFieldIndexInDataSets[i] = rowMeta.getFieldIndex(dimUsages[i].getField());
		}
		for(int i=0;i<measureCount;i++) {
			measureFieldIndexInDataSets[i] = rowMeta.getFieldIndex(measureMetas[i].getField()); 
			aggregators[i] = Aggregator.getAggregator(measureMetas[i].getFunc());
		}
	}
	private IntBitSet createIntBitSet() {
		return BitSetFactory.createInt();
	}
	public void build() {
		/*
		 * 从数据集中读取并创建模型
		 */
		Iterable<Row> iterable = null;
		ArrayList<CubeData> cubeDataList = new ArrayList<CubeData>();
		// nextIterable returns the data set itself while dataSet.hasNext() is true, and returns
		// null otherwise.
		while((iterable = nextIterable(dataSet)) != null){
			cubeDataList.add(build(iterable));
		}
		// Only the first CubeData is kept; with an empty data set the list is empty and an empty
		// CubeData is used instead.
		cubeData = cubeDataList.isEmpty() ? createCubeData() : cubeDataList.get(0);
		finish();
	}

	private CubeData createCubeData() {
		return new SimpleCubeData(); 
	}
	private Iterable<Row> nextIterable(DataSet dataSet) {
		if(dataSet.hasNext()) {
			return dataSet;
		}
		return null;
	}
	/**
	 * Appends every row to a fresh CubeData and finishes it once all rows are in.
	 */
	private CubeData build(Iterable<Row> iterable) {
		CubeData cubeData = createCubeData();
		for(Row row : iterable) {
			appendRow(cubeData, row);
		}
		cubeData.finish();
		return cubeData;
	}
	
	/**
	 * Resolves every dimension before touching any state, so a row with one bad key is dropped
	 * without marking any member as having data.
	 */
	private void appendRow(CubeData cubeData, Row row) {
		Member[] members = new Member[dimCount];
		for(int i=0;i<dimCount;i++) {
			Object pkId = row.get(dimFieldIndexInDataSets[i]);
			if(pkId == null) {
				pkIdIsNull(i, pkId);
				ignoreRowCount++;
				return;
			}
			members[i] = lookupMember(i, pkId);
			if(members[i] == null) {
				ignoreRowCount++;
				return;
			}
		}
		// Bits are set only after all dimensions resolved successfully.
		for(int i=0;i<dimCount;i++) {
			memberHasDataBitSets[i].set(members[i].getGlobalOrder());
		}
		Object[] values = new Object[measureCount];
		for(int i=0;i<measureCount;i++) {
			values[i] = row.get(measureFieldIndexInDataSets[i]);
		}
		addRowData(cubeData, members, values);
	}
	private void addRowData(CubeData cubeData, Member[] members, Object[] values) {
		cubeData.addRowData(members, values);
	}
	/**
	 * Returns null for an unknown key after counting it, or throws if the member flag is on.
	 */
	private Member lookupMember(int dimIndex, Object pkId) {
		if(pkId == null) {
			pkIdIsNull(dimIndex, pkId);
		}
		Member member = dimensions[dimIndex].getMember(pkId);
		if(member == null) {
			memberIsNull(dimIndex, pkId);
		}
		return member;
	}
	private void pkIdIsNull(int dimIndex, Object pkId) {
		if(throwExceptionWhenPkIdNotFound) {
			throw new AlgoException("Value of " + dimUsages[dimIndex].getField() + " is null in dimension " + dimUsages[dimIndex].getDimId() + ".");
		}
		pkIdNotFoundCount++;
	}
	private void memberIsNull(int dimIndex, Object pkId) {
		if(throwExceptionWhenMemberNotFound) {
			throw new AlgoException("Value " + pkId + "of " + dimUsages[dimIndex].getField() + " not found in dimension " + dimUsages[dimIndex].getDimId() + ".");
		}
		memberNotFoundCount++;
	}
	private void finish() {
	}
	public CubeSet toCubeSet() {
		MemCubeSetBuilder builder = new MemCubeSetBuilder(cubeMeta);
		Iterator<CubeRow> iter = createIterator();
		while(iter.hasNext()) {
			builder.addCubeRow(iter.next());
		}
		return builder.build();
	}
	
	/**
	 * Odometer over the member lists of all dimensions, with the last dimension varying fastest;
	 * only combinations for which cubeData holds values are returned.
	 */
	private class Scan{
		ArrayList<Vector> vectors = new ArrayList<>();
		Member[] currentMembers;
		Object[] currentValues;
		boolean first;
		int n = MemCubeEngine0.this.dimensions.length;
		boolean eof = false;
		public Scan() {
			for(int i=0;i<n;i++) {
				Vector v = new Vector();
				vectors.add(v);
				int index = i;
				v.iterProvider = new Supplier<Iterator<Member>>() {
					@Override
					public Iterator<Member> get() {
						// Each dimension's iterator yields only members whose bit is set in that
						// dimension's bitset, so members without data are never visited.
						return dimensions[index].createMemberIterator(dimUsages[index].isShowTotal(), true, new Predicate<Member>() {
							@Override
							public boolean test(Member t) {
								return memberHasDataBitSets[index].get(t.getGlobalOrder());
							}
						});
					}
				};
				if(i>0) {
					vectors.get(i-1).nextVector = v;
				}
			}
			first = true;
		}
		/**
		 * On the first call, each dimension takes its first member; if that combination has data
		 * it is returned as is, otherwise the search continues like any later call.
		 */
		private void moveNextMembers() {
			if(first) {
				first = false;
				currentMembers = new Member[n];
				for(int i=0;i<n;i++) {
					Iterator<Member> iter = vectors.get(i).getIterator(true);
					if(iter.hasNext()) {
						currentMembers[i] = iter.next();
					}
				}
				if(checkAvailable()) {
					return;
				}
			}
			seekAvailable();
		}
		/**
		 * Advances the rightmost column that still has members and restarts every column to its
		 * right from its first member. Example with A={a1,a2} and B={b1,b2}: (a1,b2) is followed
		 * by B being exhausted, so A moves to a2 and B restarts at b1, giving (a2,b1). Exhausting
		 * column 0 ends the scan.
		 */
		private void seekAvailable() {
			int probeCol = n-1;
			while(probeCol >= 0) {
				boolean hasNext = vectors.get(probeCol).getIterator(false).hasNext();
				if(!hasNext) {
					if(probeCol > 0) {
						probeCol--;
						continue;
					} else {
						eof = true;
						return;
					}
				} else {
					Member next = vectors.get(probeCol).getIterator(false).next();
					currentMembers[probeCol] = next;
					for(int i = probeCol+1;i<n; i++) {
						// Columns right of probeCol are exhausted at this point, so
						// getIterator(true) builds fresh iterators for them.
						currentMembers[i] = vectors.get(i).getIterator(true).next();
					}
					if(checkAvailable()) {
						return;
					}
					else {
						// A combination without data restarts the probe from the last column.
						probeCol = n-1;
					}
				}
			}
		}
		/**
		 * Also stores the found values in currentValues; null means the combination has no data.
		 */
		boolean checkAvailable() {
			currentValues = cubeData.getData(currentMembers);
			return currentValues != null;
		}
		public ArrayCubeRow next() {
			moveNextMembers();
			if(eof) return null;
			// The member array is copied because currentMembers is overwritten by later moves; the
			// values array is the one held in cube data, passed without a copy.
			Member[] members = Arrays.copyOf(currentMembers, n);
			return new ArrayCubeRow(members, currentValues);
		}

	}
	private Iterator<CubeRow> createIterator() {
		Scan scan = new Scan();
		// Look-ahead wrapper: hasNext fetches one row and caches it, and repeated hasNext calls do
		// not advance because got stays true until next hands the row out.
		return new Iterator<CubeRow>() {
			CubeRow row = null;
			boolean got = false;
			@Override
			public boolean hasNext() {
				if(!got) {
					getOne();
				}
				return row != null;
			}

			@Override
			public CubeRow next() {
				if(!got) {
					getOne();
				}
				if(row == null) {
					throw new AlgoException("Eof of CubeSet");
				}
				CubeRow r = row;
				got = false;
				row = null;
				return r;
			}
			private void getOne() {
				row = scan.next();
				got = true;
			}
			
		};
	}
	
	class Vector {
		private Iterator<Member> iter;
		Supplier<Iterator<Member>> iterProvider;
		Vector nextVector;
		/**
		 * With create true, a new iterator is requested when none exists yet or the current one is
		 * exhausted; with create false the current iterator is returned unchanged.
		 */
		Iterator<Member> getIterator(boolean create){
			if(create && (iter == null || !iter.hasNext())) {
				iter = iterProvider.get();
			}
			return iter;
		}
	}
	class SimpleCubeData implements CubeData{
		/**
		 * valueMap holds aggregates for the exact member combinations read from rows;
		 * rollupValueMap holds combinations containing parent or total members.
		 */
		HashMap<MemberContext, Object[]> valueMap = new HashMap<MemberContext, Object[]>();
		HashMap<MemberContext, Object[]> rollupValueMap = new HashMap<MemberContext, Object[]>();
		
		public void addRowData(Member[] members, Object[] values) {
			MemberContext context = new MemberContext(members);
			Object[] aggValues = valueMap.get(context);
			if (aggValues == null) {
				aggValues = new Object[values.length];
				for(int i=0;i<aggValues.length;i++) {
					// The first value for a combination is aggregated against a null starting
					// state.
					aggValues[i] = aggregators[i].appendValue(null, values[i]);
				}
				valueMap.put(context, aggValues);
			} else {
				for(int i=0;i<aggValues.length;i++) {
					aggValues[i] = aggregators[i].appendValue(aggValues[i], values[i]);
				}
			}
			rollupParent(members, values);
			rollupTotal(members, values);
		}
		public void finish() {
		}
		/**
		 * Replaces one dimension at a time, from the last to the first, with its parent member and
		 * recurses from there. The excludeMap is shared across that whole row, so a combination
		 * reachable by several paths gets the row only once. Example: (a,b) with parents A and B
		 * reaches (A,B) via (a,B) first, and the later path via (A,b) skips it.
		 */
		private void rollupParent(Member[] members, Object[] values) {
			HashSet<MemberContext> excludeMap = new HashSet<MemberContext>();
			Object parentId = null;
			Member parentMember = null;
			for (int i = members.length - 1; i >= 0; i--) {
				parentId = members[i].getParentId();
				parentMember = null;
				if(parentId != null) {
					parentMember = dimensions[i].getMember(parentId);
				}
				if (parentMember != null) {
					Member[] tempMembers = new Member[members.length];
					System.arraycopy(members, 0, tempMembers, 0, members.length);
					tempMembers[i] = parentMember;
					// Parent members get their bit set so the scan can visit them even though no
					// row names them directly.
					memberHasDataBitSets[i].set(parentMember.getGlobalOrder());
					_rollupParent(tempMembers, values, excludeMap);
				}
			}
		}
		/**
		 * Replaces dimensions with their total member cumulatively from the right, so for (a,b,c)
		 * it adds to (a,b,T), (a,T,T) and (T,T,T) only.
		 */
		private void rollupTotal(Member[] members, Object[] values) {
			members = Arrays.copyOf(members, members.length);
			for (int i = members.length - 1; i >= 0; i--) {
				Member parentMember = dimensions[i].getTotalMember();
				members[i] = parentMember;
				// Each context gets its own array, since members keeps changing in later
				// iterations.
				Member[] tempMembers = Arrays.copyOf(members, members.length);
				_rollupTotal(tempMembers, values);
			}
		}
		private void _rollupTotal(Member[] members, Object[] values) {
			MemberContext context = new MemberContext(members);
			Object[] aggValues = rollupValueMap.get(context);
			if (aggValues == null) {
				aggValues = new Object[values.length];
				for(int i=0;i<aggValues.length;i++) {
					aggValues[i] = aggregators[i].appendValue(null, values[i]);
				}
				rollupValueMap.put(context, aggValues);
			} else {
				for(int i=0;i<aggValues.length;i++) {
					aggValues[i] = aggregators[i].appendValue(aggValues[i], values[i]);
				}
			}
		}
		/**
		 * excludeMap.add returns false for a combination already aggregated for this row, which
		 * stops both double counting and repeated recursion.
		 */
		private void _rollupParent(Member[] members, Object[] values, HashSet<MemberContext> excludeMap) {
			MemberContext context = new MemberContext(members);
			if (!excludeMap.add(context)) {
				return;
			}
			Object[] aggValues = rollupValueMap.get(context);
			if (aggValues == null) {
				aggValues = new Object[values.length];
				for(int i=0;i<aggValues.length;i++) {
					aggValues[i] = aggregators[i].appendValue(null, values[i]);
				}
				rollupValueMap.put(context, aggValues);
			} else {
				for(int i=0;i<aggValues.length;i++) {
					aggValues[i] = aggregators[i].appendValue(aggValues[i], values[i]);
				}
			}
			Object parentId = null;
			Member parentMember = null;
			for (int i = 0; i < members.length; i++) {
				parentId = members[i].getParentId();
				parentMember = null;
				if(parentId != null) {
					parentMember = dimensions[i].getMember(parentId);
				}
				if (parentMember != null) {
					Member[] tempMembers = new Member[members.length];
					System.arraycopy(members, 0, tempMembers, 0, members.length);
					tempMembers[i] = parentMember;
					memberHasDataBitSets[i].set(parentMember.getGlobalOrder());
					_rollupParent(tempMembers, values, excludeMap);
				}
			}
		}
		@Override
		public Object[] getData(Member[] members) {
			MemberContext context = new MemberContext(members);
			Object[] values = rollupValueMap.get(context); 
			if(values == null) {
				values = valueMap.get(context);
			}
			return values;
		}
	}
	/**
	 * Contract used by the engine: addRowData once per accepted row, finish once after all rows,
	 * and getData by member combination with null meaning no data.
	 */
	interface CubeData{
		void addRowData(Member[] members, Object[] values);
		Object[] getData(Member[] members);
		void finish();
	}
}
