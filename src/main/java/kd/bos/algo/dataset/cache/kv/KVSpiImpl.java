/*
 * Stores a stream of rows as an entry in a key-value store and reads slices of it back. save opens
 * one writer under the hint's cache id or a new random one and buffers rows into pages of
 * hint.getPageSize() rows. Full pages go to a background MainThread that serializes each to bytes
 * under key page<n>; meta and timeout go into the same writer, flushed last. The caller and
 * MainThread share a bounded queue, end flag, error field and latch. Reads open a reader on the id
 * and walk pages forward from the one holding the first requested row.
 */
package kd.bos.algo.dataset.cache.kv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.SimpleMetaImpl;
import kd.bos.algo.dataset.cache.TimeoutInfo;
import kd.bos.algo.serde.RowSerde;
import kd.bos.algo.storage.KVStorage;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class KVSpiImpl implements DataSetCacheSpi {

	private KVStorage storage;
	/**
	 * Built from the first RowMeta seen and reused for all saves and reads of this instance,
	 * including by the background writer thread.
	 */
	private RowSerde rowSerde;

	// 监控相关
	private Timer timer;
	private Meter meter;
	private Meter errorMeter;

	private Timer timerByName;
	private Meter meterByName;
	private Meter errorByName;

	public KVSpiImpl(KVStorage storage) {
		this.storage = storage;
		this.timer = MetricSystem.timer("kd.metrics.algo.cache.saveTimer");
		this.meter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter");
		this.errorMeter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error");
		this.timerByName = MetricSystem.timer("kd.metrics.algo.cache.saveTimer." + storage.getName());
		this.meterByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter." + storage.getName());
		this.errorByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error." + storage.getName());
	}

	/**
	 * A caller-supplied cache id is used unchanged, so the caller chooses the entry name;
	 * otherwise a new random id prefixed with datasetcache- is made.
	 */
	private String getCacheId(CacheHint hint) {
		if (hint.getCacheId() != null) {
			return hint.getCacheId();
		} else {
			return this.generateId();
		}
	}

	private String generateId() {
		return "datasetcache-" + UUID.randomUUID().toString().replace("-", "");
	}

	public String getPageKey(String cacheId, int page) {
		// The key holds only the page number and cacheId is not part of it; pages of different caches
		// stay apart through the writer or reader opened on that id.
		return "page" + page;
	}

	@Override
	public DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {
		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}
		Timer.Context context = timer.time();
		Timer.Context contextByName = timerByName.time();
		String cacheId = getCacheId(hint);
		KVStorage.KVWriter writer = null;
		try {
			writer = storage.create(cacheId, hint.getTimeout());
			TraceSpan span = Tracer.getCurrentSpan();
			// Page writes may run on a background thread, but writeRows2 returns only after that
			// thread has finished, so the meta below is written after every page.
			int rowCount = writeRows2(span, writer, cacheId, rowMeta, iter, hint);
			meter.mark(rowCount);
			meterByName.mark(rowCount);
			SimpleMetaImpl meta = new SimpleMetaImpl(cacheId, rowMeta, rowCount, hint.getPageSize());
			writeMeta(writer, cacheId, meta);
			writeTimeout(writer, cacheId, hint);
			// All puts go through one writer and are flushed together here; an exception before
			// this point skips the flush.
			if (writer != null) {
				writer.flush();
			}
			return meta;
		} catch (IOException e) {
			errorMeter.mark();
			errorByName.mark();
			throw new AlgoException("can't write page: " + e.getMessage(), e);
		} finally {
			context.stop();
			contextByName.stop();
		}
	}

	/**
	 * Both values are stored as decimal text in the platform default charset; getTimeoutInfo reads
	 * them back with new String and the parse methods.
	 */
	private void writeTimeout(KVStorage.KVWriter writer, String cacheId, CacheHint hint) throws IOException {
		long timeout = hint.getTimeout();
		long createTime = System.currentTimeMillis();
		writer.put("timeout", ("" + timeout).getBytes());
		writer.put("createTime", ("" + createTime).getBytes());
	}

	/**
	 * Java-serializes the meta in memory and stores it under the fixed key meta, which getMeta
	 * deserializes.
	 */
	private void writeMeta(KVStorage.KVWriter writer, String cacheId, SimpleMetaImpl meta) throws IOException {
		String metaKey = "meta";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(out);
		oos.writeObject(meta);
		out.flush();
		writer.put(metaKey, out.toByteArray());
	}

	@SuppressWarnings("unused")
	class MainThread extends Thread {
		/**
		 * With capacity 4, addPage blocks once four pages are waiting, bounding how many full
		 * pages the producer buffers ahead of the writer.
		 */
		LinkedBlockingQueue<Page> queue = new LinkedBlockingQueue<>(4);
		boolean started = false;
		boolean end = false;
		/**
		 * Counted down when run exits; addPage also counts it down before rethrowing a stored
		 * error.
		 */
		CountDownLatch latch = new CountDownLatch(1);
		/**
		 * Milliseconds spent inside processOne, reported on the span as processRowCost.
		 */
		long cost = 0;

		private KVStorage.KVWriter writer;
		private String cacheId;
		private RowMeta rowMeta;
		private CacheHint hint;
		private AlgoException error;

		public MainThread(KVStorage.KVWriter writer, String cacheId, RowMeta rowMeta, CacheHint hint) {
			this.writer = writer;
			this.cacheId = cacheId;
			this.rowMeta = rowMeta;
			this.hint = hint;
		}

		void end() {
			this.end = true;
		}

		/**
		 * Rethrows an error the writer thread already hit, so the producer stops reading rows.
		 */
		void addPage(Page page) {
			if (error != null) {
				latch.countDown();
				throw error;
			}
			try {
				this.queue.put(page);
			} catch (InterruptedException e) {
				this.end = true;
				Thread.currentThread().interrupt();
				throw new AlgoException(e);
			}
			// The thread is started only after its first page is in the queue.
			if (this.started == false) {
				this.start();
				this.started = true;
			}
		}

		/* @see java.lang.Thread#run() */
		@Override
		public void run() {
			Page page = null;
			try {
				while (true) {
					try {
						// The 10 ms timeout makes run recheck the end flag while the queue is
						// empty; it leaves only when a poll returns nothing and end is set, so
						// pages queued before end() are still written.
						page = queue.poll(10, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
					}
					if (page == null) {
						if (end == true) {
							break;
						}
					} else {
						long t1 = System.currentTimeMillis();
						this.processOne(page);
						cost += (System.currentTimeMillis() - t1);
					}
				}
			} finally {
				latch.countDown();
			}
		}

		/**
		 * A failure is stored and end is set, so run stops once the queue is empty, and the
		 * producer sees the error through addPage or after waitDone.
		 */
		private void processOne(Page page) {
			try {
				KVSpiImpl.this.writePage(writer, cacheId, rowMeta, page, hint);
			} catch (AlgoException e) {
				error = e;
				end = true;
			} catch (Exception e) {
				error = new AlgoException(e);
				end = true;
			}
		}

		public void waitDone() {
			try {
				latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new AlgoException(e);
			}
		}

	}

	/**
	 * A full page or the final partial page of rows with its page number, passed from the producer
	 * to MainThread.
	 */
	class Page {
		List<Row> list;
		int pageId;

		Page(int pageId, List<Row> list) {
			this.pageId = pageId;
			this.list = list;
		}
	}
  
	/**
	 * Synchronous variant that serializes pages straight from the iterator on the calling thread;
	 * save uses writeRows2 instead.
	 */
	@SuppressWarnings("unused")
	private int writeRows(KVStorage.KVWriter writer, String cacheId, RowMeta rowMeta, Iterator<Row> iter, CacheHint hint)
			throws IOException {
		int rowCount = 0;
		while (iter.hasNext()) {
			int pageId = rowCount / hint.getPageSize();
			int writeRowCount = writePage(writer, cacheId, pageId, rowMeta, iter, hint);
			rowCount += writeRowCount;
		}
		return rowCount;
	}

	/**
	 * Reset to null at the start of each writeRows2 call and created only when the first full page
	 * is ready.
	 */
	MainThread mainThread = null;

	private int writeRows2(TraceSpan span, KVStorage.KVWriter writer, String cacheId, RowMeta rowMeta, Iterator<Row> iter,
			CacheHint hint) throws IOException {
		long t1 = System.currentTimeMillis();
		int rowCount = 0;
		mainThread = null;
		ArrayList<Row> list = new ArrayList<>();
		int pageSize = hint.getPageSize();
		int pageId = 0;
		while (iter.hasNext()) {
			// pageId is computed before the increment, so it is the page of the current row. With
			// page size 100 and 250 rows, pages 0 and 1 are queued full and the last 50 rows stay
			// in list as page 2.
			pageId = rowCount / pageSize;
			Row row = iter.next();
			// The cast requires each row to be an AbstractRow; the result of persist() is buffered
			// because the page is serialized later on another thread while the iterator keeps
			// advancing.
			row = ((AbstractRow) row).persist();
			list.add(row);
			rowCount++;
			if (rowCount % pageSize == 0) {
				Page page = new Page(pageId, list);
				if (mainThread == null) {
					mainThread = new MainThread(writer, cacheId, rowMeta, hint);
				}
				mainThread.addPage(page);
				list = new ArrayList<>();
			}
		}
		// A partial tail goes to the thread only if one exists; otherwise fewer rows than one page
		// were read, and the else branch below writes them on this thread.
		if (list.size() > 0) {
			Page page;
			page = new Page(pageId, list);
			if (mainThread != null) {
				mainThread.addPage(page);
			}
		}
		long cost = System.currentTimeMillis() - t1;
		span.addTag("iteratorRowCost", cost + "", true);
		// Calling end() and then waitDone() lets the thread finish every queued page before
		// returning; an error it stored is rethrown here.
		if (mainThread != null) {
			mainThread.end();
			mainThread.waitDone();
			if (mainThread.error != null) {
				throw mainThread.error;
			}
			span.addTag("processRowCost", mainThread.cost + "", true);
		} else if (list.size() > 0) {
			Page page = new Page(pageId, list);
			writePage(writer, cacheId, rowMeta, page, hint);
		}
		return rowCount;
	}

	private int writePage(KVStorage.KVWriter writer, String cacheId, RowMeta rowMeta, Page page, CacheHint hint)
			throws IOException {
		return writePage(writer, cacheId, page.pageId, rowMeta, page.list.iterator(), hint);
	}

	/**
	 * Serializes up to one page of rows into memory and stores it with a single put under the key
	 * from getPageKey.
	 */
	private int writePage(KVStorage.KVWriter writer, String cacheId, int pageId, RowMeta rowMeta, Iterator<Row> iter,
			CacheHint hint) throws IOException {
		String pageKey = getPageKey(cacheId, pageId);
		int rowCount = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(out);

		while (iter.hasNext() && rowCount < hint.getPageSize()) {
			rowCount++;
			Row row = iter.next();
			writeRow(rowMeta, row, dout);
		}
		// 数据写入成功
		rowSerde.flush(dout);
		dout.flush();
		byte[] bytes = out.toByteArray();
		writer.put(pageKey, bytes);
		return rowCount;
	}

	private void writeRow(RowMeta rowMeta, Row row, DataOutputStream out) {
		rowSerde.write(rowMeta, row, out);
	}

	private Row readRow(RowMeta rowMeta, DataInputStream in) {
		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}
		return rowSerde.read(rowMeta, in);
	}

	/**
	 * Returns null when the store gives no reader for the id or has no meta key; other failures,
	 * including deserialization errors, become AlgoException.
	 */
	@Override
	public DataSetCacheMeta getMeta(String id) {
		KVStorage.KVReader reader = null;
		try {
			reader = storage.open(id);
			if (reader == null) {
				return null;
			}
			byte[] bytes = reader.get("meta");
			if (bytes == null) {
				return null;
			}
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return (DataSetCacheMeta) ois.readObject();
		} catch (Exception e) {
			throw new AlgoException("can't getMeta: " + e.getMessage(), e);
		}
	}

	@Override
	public TimeoutInfo getTimeoutInfo(String id) {
		KVStorage.KVReader reader = null;
		try {
			reader = storage.open(id);
			String[] keys = { "timeout", "createTime" };
			// Values come back in key order: index 0 is timeout and index 1 is createTime.
			List<byte[]> bytess = reader.get(keys);
			String sTimeout = new String(bytess.get(0));
			String sCreateTime = new String(bytess.get(1));
			TimeoutInfo info = new TimeoutInfo();
			info.setCreateTime(Long.parseLong(sCreateTime));
			info.setTimeout(Integer.parseInt(sTimeout));
			return info;
		} catch (IOException e) {
			throw new AlgoException("error getTimeoutInfo: " + e.getMessage(), e);
		}
	}

	@Override
	public void delete(DataSetCacheMeta meta) {
		String id = meta.getId();
		try {
			storage.delete(id);
		} catch (IOException e) {
			throw new AlgoException("error delete: " + e.getMessage(), e);
		}
	}

	@Override
	public Iterator<Row> getIterator(DataSetCacheMeta meta, int begin, int length) {
		return getList(meta, begin, length).iterator();
	}

	/**
	 * Same paging walk as the file-system cache: with page size 100, begin 150, length 100 and 300
	 * rows, it reads page1, skips 50 rows, takes 50, then fetches page2 for the remaining 50.
	 */
	@Override
	public List<Row> getList(DataSetCacheMeta meta, int begin, int length) {
		try (@SuppressWarnings("resource")
		TraceSpan span = Tracer.create("DataSet", "Cache.KVSpi.getList")) {
			String id = meta.getId();
			span.addTag("id", id);
			span.addTag("begin", String.valueOf(begin));
			span.addTag("length", String.valueOf(length));
			KVStorage.KVReader reader = null;
			try {
				reader = storage.open(id);
				RowMeta rowMeta = meta.getRowMeta();
				int rowCount = meta.getRowCount();
				if (rowCount == 0) {
					return Collections.emptyList();
				}
				int pageSize = meta.getPageSize();
				int pageId = begin / pageSize;
				int offset = begin % pageSize;
				InputStream in = null;
				DataInputStream din = null;
				String pageKey = getPageKey(id, pageId);
				byte[] bytes = reader.get(pageKey);
				// Only a missing first page gets this explicit error naming the id and page.
				if (bytes == null) {
					throw AlgoException.create("kv cache not exists for id:%s,pageId:%d", id, pageId);
				}
				in = new ByteArrayInputStream(bytes);
				din = new DataInputStream(in);
				int index = 0;
				int add = 0;
				List<Row> result = new ArrayList<Row>();
				while (add < length && (begin + add < rowCount)) {
					Row row = readRow(rowMeta, din);
					if (index < offset) {
						index++;
						continue;
					}
					result.add(row);
					index++;
					add++;
					// The next page is fetched only while cached rows remain, so reading to the
					// very end never asks for a page past the last.
					if ((index % pageSize) == 0 && (begin + add) < rowCount) {
						offset = 0;
						in.close();
						pageId++;
						pageKey = getPageKey(id, pageId);
						bytes = reader.get(pageKey);
						in = new ByteArrayInputStream(bytes);
						din = new DataInputStream(in);
					}
				}
				return result;
			} catch (IOException e) {
				throw new AlgoException("error when get dataset cache iterator.", e);
			}
		}

	}

}
