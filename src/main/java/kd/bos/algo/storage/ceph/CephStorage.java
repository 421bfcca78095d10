/*
 * Key-value storage on Ceph where each id is a container and each key an object in it. Writers
 * buffer puts in memory and upload them through the shared Swift service once buffered bytes pass
 * a configured threshold, or on an explicit flush. Readers stream objects back or read them as
 * text, while the byte-array getters are not supported. delete and exists go straight to the
 * service, each inside a trace span tagged with the id.
 */
package kd.bos.algo.storage.ceph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.storage.KVStorage;
import kd.bos.algo.storage.KVStorageCeph;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

public class CephStorage implements KVStorageCeph {
	/**
	 * Buffered byte count above which put flushes; read from configuration with a default of
	 * 1024000.
	 */
	private int writeFlushThreshold = -1;
	private static final String traceClassKey = "AlgoCephStorage";
	ICephStorageService cephService;

	public CephStorage() {
		writeFlushThreshold = ConfigurationUtil.getInteger("algo.storage.Ceph.writeFlushThreshold", 1024000);
		try {
			cephService = CephStorageServiceSwift.getInstance();
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.cephRead);
		}
	}

	@Override
	public String getName() {
		return "Ceph";
	}

	@Override
	public KVWriter create(String id, long writetimeout) throws IOException {
		return new CephWriter(id, writetimeout);
	}

	@Override
	public boolean delete(String id) throws IOException {
		try (TraceSpan span = Tracer.create(traceClassKey, "delete");) {
			span.addTag("id", id);
			return cephService.deleteBucket(id);
		}
	}

	@Override
	public boolean exists(String id) throws IOException {
		try (TraceSpan span = Tracer.create(traceClassKey, "exists");) {
			span.addTag("id", id);
			return cephService.isBucketExists(id);
		}
	}

	@Override
	public CephReader open(String id) throws IOException {
		return new CephReader(id);
	}

	private class CephWriter implements KVWriter {
		private String id;
		private int size;
		private HashMap<String, byte[]> map = new HashMap<String, byte[]>();

		public CephWriter(String id, long timeout) {
			this.id = id;
			try {
				// Creating the writer creates its container if it is absent, so later puts need no
				// container check.
				if (!cephService.isBucketExists(this.id)) {
					cephService.createBucket(id);
				}
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.cephWrite);
			}
		}

		@Override
		public void flush() throws IOException {
			if (!map.isEmpty()) {
				try (TraceSpan span = Tracer.create(traceClassKey, "flush");) {
					span.addTag("id", this.id);
					try {
						Iterator<String> keyIterator = map.keySet().iterator();
						while (keyIterator.hasNext()) {
							String key = keyIterator.next();
							cephService.saveData(id, key, map.get(key));
						}
						// Cleared only after every upload succeeds; on a failure the buffer is
						// kept, and the next flush uploads all of its entries again.
						map.clear();
						size = 0;
					} catch (Exception e) {
						throw new KDException(e, BosErrorCode.cephWrite, "put key:" + this.id);
					}
				}
			}
		}

		@Override
		public void put(String key, byte[] value) throws IOException {
			// Counts every put even when a key repeats, so replaced values still add to size; with
			// the default threshold, puts of 600000 and 500000 bytes reach 1100000 and trigger a
			// flush.
			size += value.length;
			map.put(key, value);
			if (size > writeFlushThreshold) {
				flush();
			}
		}
	}

	public class CephReader implements KVCephReader {
		private String id;

		public CephReader(String id) {
			this.id = id;
		}

		@Override
		public InputStream get_inputstream(String key) throws IOException {
			return cephService.getObject(id, key);
		}

		@Override
		public byte[] get(String key) throws IOException {
			throw new UnsupportedOperationException("unsupport method");
		}

		@Override
		public String get_is_Content(String key) throws IOException {
			StringBuilder sb = new StringBuilder();
			try (InputStream in = get_inputstream(key);) {
				// Lines are joined without separators, so the text loses its line breaks; read
				// errors report the key in the exception.
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				try {
					String line = null;
					while ((line = br.readLine()) != null) {
						sb.append(line);
					}
				} catch (IOException e) {
					throw new KDException(e, BosErrorCode.cephRead, "get key:" + key);
				} finally {
					try {
						br.close();
					} catch (IOException e) {
						throw new KDException(e, BosErrorCode.cephRead);
					}
				}
			}
			return sb.toString();
		}

		@Override
		public List<byte[]> get(String[] keys) throws IOException {
			throw new UnsupportedOperationException("unsupport method");
		}
	}

}
