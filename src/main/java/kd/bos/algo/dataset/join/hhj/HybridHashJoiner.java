/*
 * Joins two row streams in pages of on-heap memory through Flink's MutableHashTable. The
 * constructor sizes and allocates the pages. open() must then read the build side into the table
 * before iteration starts. Joined rows are made a probe record at a time into a buffer, which the
 * iterator drains before asking the table for the next probe record. close() releases the table
 * and may be called more than once.
 */
package kd.bos.algo.dataset.join.hhj;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algox.RowX;

import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.common.typeutils.TypePairComparator;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.core.memory.MemorySegment;
import org.apache.flink.core.memory.MemorySegmentFactory;
import org.apache.flink.runtime.io.disk.iomanager.IOManager;
import org.apache.flink.runtime.io.disk.iomanager.IOManagerAsync;
import org.apache.flink.runtime.operators.hash.MutableHashTable;
import org.apache.flink.util.MutableObjectIterator;

/**
 * Hybrid hash join on Flink's MutableHashTable: the build side is hashed in memory and partitions
 * that do not fit spill to temporary files. Outer sides are joined with null.
 */
public class HybridHashJoiner {
	/**
	 * Each page is 32 KiB (32768 bytes).
	 */
	private static final int PAGE_SIZE = 32 * 1024;
	/**
	 * Pages at memory fraction 1.0; MutableHashTable needs at least 33.
	 */
	private static final int PAGES = 128;
	/**
	 * One IOManager for spill files is shared by every joiner in the JVM and is created by the
	 * first constructor call.
	 */
	private static IOManager ioManager;

	private final MutableObjectIterator<RowX> probe;
	private final MutableObjectIterator<RowX> build;
	private final TypeSerializer<RowX> probeSerializer;
	private final MutableHashTable<RowX, RowX> hashTable;
	private final boolean probeOuter;
	private final boolean buildOuter;
	private final HhjJoinFunction func;
	/**
	 * Joined rows not yet returned by the iterator; one probe record can fill it with several
	 * rows.
	 */
	private final ArrayDeque<Row> buffer = new ArrayDeque<>();
	/**
	 * Set once the table reports that no records are left; after that only the buffer is drained.
	 */
	private boolean finished;
	private boolean closed;

	public HybridHashJoiner(MutableObjectIterator<RowX> probe, MutableObjectIterator<RowX> build,
			TypeSerializer<RowX> probeSerializer, TypeComparator<RowX> probeComparator,
			TypeSerializer<RowX> buildSerializer, TypeComparator<RowX> buildComparator,
			TypePairComparator<RowX, RowX> pairComparator, double memFraction, boolean probeOuter,
			boolean buildOuter, boolean useBloomFilters, HhjJoinFunction func) {
		this.probe = probe;
		this.build = build;
		this.probeSerializer = probeSerializer;
		this.probeOuter = probeOuter;
		this.buildOuter = buildOuter;
		this.func = func;
		// memFraction scales the 128 pages, but never below 33: 0.5 gives 64 pages (2 MiB), and
		// 0.1 gives 12, which is raised to 33.
		int pages = Math.max(33, (int) (PAGES * memFraction));
		List<MemorySegment> memory = new ArrayList<>(pages);
		for (int i = 0; i < pages; i++) {
			memory.add(MemorySegmentFactory.allocateUnpooledSegment(PAGE_SIZE));
		}
		// The table receives the pages and the shared IOManager, and is given the build side's
		// serializer and comparator before the probe side's.
		this.hashTable = new MutableHashTable<>(buildSerializer, probeSerializer, buildComparator, probeComparator,
				pairComparator, memory, getIOManager(), useBloomFilters);
	}

	private static synchronized IOManager getIOManager() {
		if (ioManager == null) {
			ioManager = new IOManagerAsync();
		}
		return ioManager;
	}

	public void open() throws Exception {
		// Builds the hash table from the whole build side. buildOuter tells the table to keep
		// track of unmatched build records so they can be returned at the end.
		hashTable.open(build, probe, buildOuter);
	}

	public Iterator<Row> getRowIterator() {
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				// Loops because a probe record with no output, such as an unmatched one in an
				// inner join, adds nothing to the buffer. An IOException from spilling is rethrown
				// as AlgoException.
				while (buffer.isEmpty() && !finished) {
					try {
						finished = !joinNextKey();
					} catch (IOException e) {
						throw new AlgoException(e);
					}
				}
				return !buffer.isEmpty();
			}

			@Override
			public Row next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return buffer.poll();
			}
		};
	}

	/**
	 * Joins the next probe record with its matches, or emits the unmatched build records at the
	 * end of a build-outer join. False when both sides are used up.
	 */
	private boolean joinNextKey() throws IOException {
		if (!hashTable.nextRecord()) {
			return false;
		}
		MutableObjectIterator<RowX> matches = hashTable.getBuildSideIterator();
		RowX probeRecord = hashTable.getCurrentProbeRecord();
		RowX buildRecord = matches.next();
		// Each result row gets its own copy of the probe record, so rows waiting in the buffer do
		// not share one probe object.
		if (probeRecord != null && buildRecord != null) {
			do {
				buffer.add(func.join(probeSerializer.copy(probeRecord), buildRecord));
			} while ((buildRecord = matches.next()) != null);
		} else if (probeRecord != null) {
			if (probeOuter) {
				buffer.add(func.join(probeRecord, null));
			}
		} else if (buildOuter) {
			for (; buildRecord != null; buildRecord = matches.next()) {
				buffer.add(func.join(null, buildRecord));
			}
		}
		return true;
	}

	public void close() {
		if (!closed) {
			closed = true;
			hashTable.close();
		}
	}
}
