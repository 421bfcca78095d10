/*
 * Chooses the cache storage back end from a type name. The no-argument form reads that name from
 * the algo.storage.datasetcache.type system property.
 */
package kd.bos.algo.dataset.cache;

import kd.bos.algo.dataset.cache.fs.FSSpiImpl;
import kd.bos.algo.dataset.cache.kv.KVSpiImpl;
import kd.bos.algo.storage.FileSystemStorage;
import kd.bos.algo.storage.KVStorage;
import kd.bos.algo.storage.StorageFactory;

public class DataSetCacheSpiFactory {

	public static DataSetCacheSpi getSpi() {
		String type = System.getProperty("algo.storage.datasetcache.type");
		return getSpi(type);
	}

	public static DataSetCacheSpi getSpi(String type) {
		// An unset type, "kv" and "redis" all map to the default KV storage, "hbase" to HBase KV
		// storage, and "local" to the local file system. Any other name, including a misspelled
		// one, falls through to the general file-system storage.
		if (type == null || "kv".equals(type) || "redis".equals(type)) {
			KVStorage storage = StorageFactory.getKVStorage();
			return new KVSpiImpl(storage);
		} else if ("hbase".equals(type)) {
			KVStorage storage = StorageFactory.getKVHbaseStorage();
			return new KVSpiImpl(storage);
		} else if ("local".equals(type)) {
			FileSystemStorage storage = StorageFactory.getLocalFileSystemStorage();
			return new FSSpiImpl(storage);
		} else {
			FileSystemStorage storage = StorageFactory.getFileSystemStorage();
			return new FSSpiImpl(storage);
		}
	}

}
