/*
 * Extracts a zip archive with zip4j into a directory, optionally deleting the archive afterwards.
 */
package com.talvifen.library.util;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;

/**
 * 压缩包工具(zip4j)
 */
public class ZipUtil {
	/**
	 * 解压zip文件到指定目录
	 *
	 * @param zipFile     zip文件路径
	 * @param destDir     解压目录，不存在时创建
	 * @param isDeleteZip 解压后是否删除zip文件
	 */
	public static void unzip(String zipFile, String destDir, boolean isDeleteZip) throws Exception {
		ZipFile zFile = new ZipFile(zipFile);
		// Entry names are decoded as UTF-8.
		zFile.setFileNameCharset("UTF-8");
		if (!zFile.isValidZipFile()) {
			throw new ZipException("压缩文件不合法: " + zipFile);
		}
		File dir = new File(destDir);
		if (!dir.exists()) {
			// Creates missing parent directories as well.
			dir.mkdirs();
		}
		zFile.extractAll(destDir);
		if (isDeleteZip) {
			// Reached only if extraction did not throw, so a failed extraction keeps the archive.
			new File(zipFile).delete();
		}
	}
}
