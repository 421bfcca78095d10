package kd.bos.fileservice;

/**
 * What batchDownload zips: files at the top of the archive and directories holding more files and directories.
 */
public class BatchDownloadRequest {
	private File[] files;
	private Dir[] dirs;

	public BatchDownloadRequest(File[] files, Dir[] dirs) {
		this.files = files;
		this.dirs = dirs;
	}

	public File[] getFiles() {
		return files;
	}

	public Dir[] getDirs() {
		return dirs;
	}

	public static class Dir {
		private String name;
		private File[] files;
		private Dir[] dirs;

		public Dir(String name, File[] files, Dir[] dirs) {
			this.name = name;
			this.files = files;
			this.dirs = dirs;
		}

		public String getName() {
			return name;
		}

		public File[] getFiles() {
			return files;
		}

		public Dir[] getDirs() {
			return dirs;
		}
	}

	public static class File {
		private String name;
		private String url;

		/**
		 * @param name the entry name in the archive
		 * @param url the file's path on the file server
		 */
		public File(String name, String url) {
			this.name = name;
			this.url = url;
		}

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}
	}
}
