/*
 * Unpacks an archive file into a directory by handing it to ZipUtils. Null files are skipped, and
 * so are files whose last dot-separated name part is "rar" in any letter case. main runs two
 * sample unzips and reports whether an expected entry exists under each target directory.
 */
package kd.bos.login.utils;

import java.io.File;

public class CommonZIPUtils {

	
	
	public static void unzip(File zipFile, String unzipFilePath,
			boolean includeZipFileName) throws Exception {
		// RAR 文件不解压
		if ( zipFile!=null && !isRAR(zipFile)) {
			ZipUtils.unzip(zipFile, unzipFilePath,includeZipFileName);
		}
	}

	private static boolean isRAR(File zipFile) {
		boolean isRAR = false;
		if (zipFile != null) {
			// The name is lowercased and trimmed before splitting, so "Test.RAR " gives ["test",
			// "rar"] and matches. A name with no dot gives one element and is never treated as
			// RAR.
			String[] fileNames = zipFile.getName().toLowerCase().trim().split("\\.");
			if (fileNames.length >= 2
					&& Constants.RAR.equals(fileNames[fileNames.length - 1])) {
				isRAR = true;
			}
		}
		return isRAR;
	}
	
	public static void main(String[] args) {
		File downloadFile = new File("D:\\downtemp\\test.rar");
		String unzipFilePath = "D:\\downtemp\\test";
		String fullPath = "css\\avatar.css";
		try {
			CommonZIPUtils.unzip(downloadFile, unzipFilePath, false);
			File lastFile = getQueryFile(fullPath,unzipFilePath);
			if(lastFile.exists()) {
				System.out.println("exists");
			}
			System.out.println("ok");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		downloadFile = new File("D:\\downtemp\\459961599046732800avatar.zip");
		unzipFilePath = "D:\\downtemp\\459961599046732800";
		fullPath = "css\\avatar.css";
		try {
			CommonZIPUtils.unzip(downloadFile, unzipFilePath, false);
			File lastFile = getQueryFile(fullPath,unzipFilePath);
			if(lastFile.exists()) {
				System.out.println("exists");
			}
			System.out.println("ok");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins the two parts with the platform separator without normalizing them, so fullPath keeps
	 * whatever separators it was given.
	 */
	private static File getQueryFile(String fullPath,String unzipFilePath) {
		return new File(unzipFilePath+File.separator+fullPath);
	}
}
