/*
 * Stores a stream of rows as a file-system cache entry and reads slices of it back. save creates a
 * new directory under a random id and splits the rows into page files of hint.getPageSize() rows
 * each. It then writes a serialized SimpleMetaImpl and a properties file holding the timeout and
 * creation time, creating every file and directory with the hint's timeout. getList and
 * getIterator use the meta's page size to open the page holding the first requested row and read
 * forward across pages. One RowSerde, built from the first RowMeta seen, serves every write and
 * read of the instance.
 */
package kd.bos.algo.dataset.cache.fs;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.SimpleMetaImpl;
import kd.bos.algo.dataset.cache.TimeoutInfo;
import kd.bos.algo.serde.RowSerde;
import kd.bos.algo.storage.FileSystemStorage;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class FSSpiImpl implements DataSetCacheSpi {

	private FileSystemStorage storage;
	/**
	 * Created lazily from the first RowMeta passed to save or readRow, then reused for every later
	 * call whatever RowMeta is given.
	 */
	RowSerde rowSerde;

	/**
	 * The global metrics are shared with every cache backend; the ByName variants below append the
	 * storage name so each store is also measured on its own.
	 */
	private Timer timer;
	private Meter meter;
	private Meter errorMeter;

	private Timer timerByName;
	private Meter meterByName;
	private Meter errorByName;

	public FSSpiImpl(FileSystemStorage storage) {
		this.storage = storage;
		this.timer = MetricSystem.timer("kd.metrics.algo.cache.saveTimer");
		this.meter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter");
		this.errorMeter = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error");
		this.timerByName = MetricSystem.timer("kd.metrics.algo.cache.saveTimer." + storage.getName());
		this.meterByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter." + storage.getName());
		this.errorByName = MetricSystem.meter("kd.metrics.algo.cache.saveMeter.error." + storage.getName());
	}

	@Override
	public DataSetCacheMeta save(RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {
		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}
		// Both timers run until the finally block, so the recorded time covers id generation, page
		// writes, meta and timeout, and includes failed saves.
		Timer.Context context = timer.time();
		Timer.Context contextByName = timerByName.time();
		try {
			String[] strs = generateIdAndUrl(hint.getTimeout());
			String id = strs[0];
			String baseUrl = strs[1];
			// Rows go first because the meta needs the final row count; meta and timeout files are
			// written only after every page has been written.
			int rowCount = writeRows(baseUrl, rowMeta, iter, hint);
			meter.mark(rowCount);
			meterByName.mark(rowCount);
			SimpleMetaImpl meta = new SimpleMetaImpl(id, rowMeta, rowCount, hint.getPageSize());
			writeMeta(baseUrl, meta, hint);
			writeTimeout(baseUrl, hint);
			return meta;
		} catch (IOException e) {
			errorMeter.mark();
			errorByName.mark();
			throw new AlgoException("can't save dataset cache: " + e.getMessage(), e);
		} finally {
			context.stop();
			contextByName.stop();
		}
	}

	/**
	 * Stores the timeout and the current wall-clock time as text properties, which getTimeoutInfo
	 * parses back.
	 */
	private void writeTimeout(String baseUrl, CacheHint hint) {
		long timeout = hint.getTimeout();
		long createTime = System.currentTimeMillis();
		Properties prop = new Properties();
		prop.setProperty("timeout", "" + timeout);
		prop.setProperty("createTime", "" + createTime);
		String url = getTimeoutUrl(baseUrl);
		OutputStream out = null;
		try {
			out = storage.create(url, timeout);
			out = new BufferedOutputStream(out);
			prop.store(out, null);
			out.flush();
		} catch (IOException e) {
			throw new AlgoException("error when write dataset cache index.", e);
		} finally {
			// Close failures are swallowed so they never replace an exception already thrown in
			// the try block.
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public TimeoutInfo getTimeoutInfo(String id) {
		String baseUrl = getUrl(id);
		String url = getTimeoutUrl(baseUrl);
		Properties prop = new Properties();
		InputStream in = null;
		try {
			in = storage.open(url);
			prop.load(in);
		} catch (IOException e) {
			throw new AlgoException("error when getTimeout for id " + id, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		TimeoutInfo info = new TimeoutInfo();
		// The timeout was written from a long but is read with Integer.parseInt, so it must fit in
		// an int; a missing key gives null and parseInt throws NumberFormatException.
		info.setTimeout(Integer.parseInt(prop.getProperty("timeout")));
		info.setCreateTime(Long.parseLong(prop.getProperty("createTime")));
		return info;
	}

	/**
	 * Java-serializes the meta object; getMeta reads it back with ObjectInputStream, so
	 * SimpleMetaImpl must stay serialization-compatible with entries already stored.
	 */
	private void writeMeta(String baseUrl, SimpleMetaImpl meta, CacheHint hint) {
		String url = getMetaUrl(baseUrl);
		OutputStream out = null;
		try {
			out = storage.create(url, hint.getTimeout());
			out = new BufferedOutputStream(out);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(meta);
			out.flush();
		} catch (IOException e) {
			throw new AlgoException("error when write dataset cache meta.", e);
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public DataSetCacheMeta getMeta(String id) {
		String baseUrl = getUrl(id);
		String url = getMetaUrl(baseUrl);
		InputStream in = null;
		try {
			in = storage.open(url);
			ObjectInputStream ois = new ObjectInputStream(in);
			return (DataSetCacheMeta) ois.readObject();
		} catch (Exception e) {
			throw new AlgoException("error when get dataset cache meta.", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

		}
	}

	/**
	 * Each writePage call consumes up to one page from the shared iterator, and the page id comes
	 * from rows written so far. With page size 100 and 250 rows, pages 0 and 1 get 100 rows, page
	 * 2 gets 50, and the result is 250; an empty iterator writes no page file and returns 0.
	 */
	private int writeRows(String baseUrl, RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {
		int rowCount = 0;
		while (iter.hasNext()) {
			int pageId = rowCount / hint.getPageSize();
			int writeRowCount = writePage(baseUrl, pageId, rowMeta, iter, hint);
			rowCount += writeRowCount;
		}
		return rowCount;
	}

	private int writePage(String baseUrl, int pageId, RowMeta rowMeta, Iterator<Row> iter, CacheHint hint) {
		String url = getPageUrl(baseUrl, pageId);
		OutputStream out = null;
		try {
			out = storage.create(url, hint.getTimeout());
			out = new BufferedOutputStream(out);
			DataOutputStream dout = new DataOutputStream(out);
			int rowCount = 0;
			// The loop stops at the page size or when the iterator runs out; writeRows calls in
			// only while rows remain, so no page file is left empty.
			while (iter.hasNext() && rowCount < hint.getPageSize()) {
				rowCount++;
				Row row = iter.next();
				writeRow(rowMeta, row, dout);
			}
			// 数据写入成功
			rowSerde.flush(dout);
			return rowCount;
		} catch (IOException e) {
			throw new AlgoException("can't write page: " + e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void writeRow(RowMeta rowMeta, Row row, DataOutputStream out) {
		rowSerde.write(rowMeta, row, out);
	}

	/**
	 * Builds the serde on demand too, so reading on an instance that never saved still works.
	 */
	private Row readRow(RowMeta rowMeta, DataInputStream in) {
		if (rowSerde == null) {
			rowSerde = RowSerde.Factory.get(rowMeta);
		}
		return rowSerde.read(rowMeta, in);
	}

	@Override
	public void delete(DataSetCacheMeta meta) {
		try {
			// Deletes the whole id directory, which holds the pages, meta and timeout files.
			storage.delete(getUrl(meta.getId()));
		} catch (IOException e) {
			throw new AlgoException("error when delete dataset cache iterator.", e);
		}
	}

	@Override
	public List<Row> getList(DataSetCacheMeta meta, int begin, int length) {
		try (@SuppressWarnings("resource")
		TraceSpan span = Tracer.create("DataSet", "Cache.FSSpi.getList")) {
			String id = meta.getId();
			span.addTag("id", id);
			span.addTag("begin", String.valueOf(begin));
			span.addTag("length", String.valueOf(length));
			String baseUrl = getUrl(id);
			RowMeta rowMeta = meta.getRowMeta();
			int rowCount = meta.getRowCount();
			// An empty cache has no page files, so returning early avoids opening page0.
			if (rowCount == 0) {
				return Collections.emptyList();
			}
			int pageSize = meta.getPageSize();
			// With page size 100 and begin 150: pageId 1 and offset 50, so the first 50 rows of
			// page1 are deserialized and skipped, because rows are read only in sequence.
			int pageId = begin / pageSize;
			int offset = begin % pageSize;
			String url = this.getPageUrl(baseUrl, pageId); // 起始页
			InputStream in = null;
			DataInputStream din = null;
			try {
				in = storage.open(url);
				din = new DataInputStream(in);
				int index = 0;
				int add = 0;
				List<Row> result = new ArrayList<Row>();
				// Stops after length rows or at the last cached row. With rowCount 300, begin 150
				// and length 100, 50 rows come from page1, index reaches 100 so page2 is opened,
				// and 50 more are read, giving 100.
				while (add < length && (begin + add < rowCount)) {
					Row row = readRow(rowMeta, din);
					if (index < offset) {
						index++;
						continue;
					}
					result.add(row);
					index++;
					add++;
					// The next page is opened only while rows remain; with begin 250 and rowCount
					// 300, the loop ends at the end of page2 without trying a page3.
					if ((index % pageSize) == 0 && (begin + add) < rowCount) {
						offset = 0;
						in.close();
						pageId++;
						url = this.getPageUrl(baseUrl, pageId);
						in = storage.open(url);
						din = new DataInputStream(in);
					}
				}
				return result;
			} catch (IOException e) {
				throw new AlgoException("error when get dataset cache iterator.", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

	@Override
	public Iterator<Row> getIterator(DataSetCacheMeta meta, int begin, int length) {
		List<Row> list = this.getList(meta, begin, length);
		return list.iterator();
	}

	/**
	 * 32 hex characters from a random UUID with the dashes removed.
	 */
	protected String generateId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Groups entries by the first 8 characters of the id, e.g. id abcdef0123... maps to
	 * datasetcache/abcdef01/abcdef0123...; an id shorter than 8 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public String getUrl(String id) {
		return "datasetcache/" + id.substring(0, 8) + "/" + id;
	}

	/**
	 * Draws a new random id until createDirectory returns true, then returns the id and base URL
	 * in that order.
	 */
	public String[] generateIdAndUrl(long timeout) throws IOException {
		while (true) {
			String id = generateId();
			String url = getUrl(id);
			if (storage.createDirectory(url, timeout)) {
				storage.createDirectory(url, timeout);
				return new String[] { id, url };
			}
		}
	}

	public String getMetaUrl(String baseUrl) {
		return baseUrl + "/meta";
	}

	public String getTimeoutUrl(String baseUrl) {
		return baseUrl + "/timeout";
	}

	/**
	 * Page files are named page0, page1, and so on under the base URL, with no padding.
	 */
	public String getPageUrl(String baseUrl, int page) {
		return baseUrl + "/page" + page;
	}
}
