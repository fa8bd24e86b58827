/*
 * Provides static file helpers: existence checks, recursive delete and size, reading a stream to
 * bytes, Base64 encoding and decoding, and resolving a Uri to a file path. Null or empty paths
 * give a no-op or zero instead of an error, except in the stream and Base64 helpers.
 */
package com.talvifen.library.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件操作
 */
public class FileUtil {
	/**
	 * 文件或文件夹是否存在
	 */
	public static boolean fileExist(String path) {
		// A null or empty path gives false.
		return !StringUtil.isStringNullOrEmpty(path) && new File(path).exists();
	}

	/**
	 * 删除文件或文件夹(递归)，路径为空或不存在时不做处理
	 */
	public static void deleteFile(String path) {
		if (StringUtil.isStringNullOrEmpty(path)) {
			return;
		}
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		// listFiles returns null for a plain file or an unreadable directory; children are deleted
		// first because a directory must be empty to be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * 文件或文件夹(递归)的大小，单位字节
	 */
	public static long getFileSize(String path) {
		if (StringUtil.isStringNullOrEmpty(path)) {
			return 0;
		}
		return getFileSize(new File(path));
	}

	private static long getFileSize(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			// A directory that cannot be listed counts as 0 bytes.
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : children) {
			size += getFileSize(child);
		}
		return size;
	}

	/**
	 * 读取输入流的全部内容，读完后关闭
	 */
	public static byte[] readInputStream(InputStream inputStream) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				// Writes only the len bytes read, since the last read usually fills the buffer
				// only partly.
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when reading fails, so the caller must not reuse it.
			inputStream.close();
		}
	}

	/**
	 * 文件内容转为Base64字符串
	 */
	public static String encodeBase64File(String path) throws Exception {
		// NO_WRAP produces a single line with no line breaks.
		return Base64.encodeToString(readInputStream(new FileInputStream(path)), Base64.NO_WRAP);
	}

	/**
	 * Base64字符串转为输入流
	 */
	public static InputStream convertStringToStream(String base64) {
		// Drops everything up to the first comma, e.g. "data:image/jpeg;base64,AAAA" becomes
		// "AAAA"; input without a comma is used as it is.
		String data = base64.contains(",") ? base64.substring(base64.indexOf(",") + 1) : base64;
		return new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT));
	}

	/**
	 * Uri 对应的本地文件路径
	 */
	public static String getPathByUrl(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// file Uris give their path directly, without a query.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			// Reads the MediaStore DATA column; returns null when there is no row or the query
			// throws.
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}
}
