package kd.bos.algo.storage;

import java.io.IOException;
import java.io.InputStream;

public interface KVStorageCeph extends KVStorage{

	/**
	 * Narrowed return type, so callers reach the stream and text getters without a cast.
	 */
	@Override
	KVCephReader open(String id) throws IOException;
	
	public interface KVCephReader extends KVReader {
		/**
		 * get inputstream  for key
		 * @param key
		 * @return
		 * @throws IOException
		 */
		InputStream get_inputstream(String key) throws IOException;
		
		/**
		 * get string content  for key
		 * @param key
		 * @return
		 * @throws IOException
		 */
		String get_is_Content(String key)throws IOException;
	}
}
