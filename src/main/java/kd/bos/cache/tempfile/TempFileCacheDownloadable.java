/*
 * Describes a temp-file cache that can serve its stored files: a file is looked up by request, by
 * parameter map or by name, and returned as a Content.
 */
package kd.bos.cache.tempfile;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface TempFileCacheDownloadable {

	/**
	 * Content holds a byte length, an open input stream and a file name, all set only in the
	 * constructor; TempFileWebAction closes the stream after copying it.
	 */
	public static class Content {
		
		private int length;
		private InputStream inputStream;
		private String filename;
		
		public Content(int length, InputStream in, String filename) {
			this.length = length;
			this.inputStream = in;
			this.filename = filename;
		}
		
		public int getLength() {
			return length;
		}
		public InputStream getInputStream() {
			return inputStream;
		}
		public String getFilename() {
			return filename;
		}
	}

	Content download(HttpServletRequest request);
	
	Content download(Map<String, String> params);

	Content get(String tmpFileName, String filename);

	void delete(String configKey, String id);
	
	
}
