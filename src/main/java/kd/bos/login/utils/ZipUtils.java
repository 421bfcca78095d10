/*
 * Extracts a zip archive entry by entry with java.util.zip into a target folder.
 */
package kd.bos.login.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

	/**
	 * Unzips the file into the folder; with includeZipFileName into a sub-folder named as the zip file
	 * (without extension).
	 */
	public static void unzip(File zipFile, String unzipFilePath, boolean includeZipFileName) throws IOException {
		File target = new File(unzipFilePath);
		if (includeZipFileName) {
			String name = zipFile.getName();
			int dot = name.lastIndexOf('.');
			// A name without a dot, or with only a leading dot, is used whole; e.g. data.v1.zip
			// gives the folder data.v1.
			target = new File(target, dot > 0 ? name.substring(0, dot) : name);
		}
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(target, entry.getName());
				// Both paths are made canonical before the prefix test, so an entry whose name
				// climbs out with .. segments stops the whole extraction, and files already
				// written stay.
				if (!file.getCanonicalFile().toPath().startsWith(target.getCanonicalFile().toPath())) {
					throw new IOException("zip entry outside the folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are made even when the archive has no directory entry for them;
				// an existing file is overwritten.
				file.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
