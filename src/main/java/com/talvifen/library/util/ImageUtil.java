/*
 * Shrinks an image file to fit a maximum size and writes it as JPEG. It first decodes only the
 * bounds to pick a power-of-two sample size, then decodes the sampled bitmap, scales it down to
 * fit the box if it is still too large, and compresses it.
 */
package com.talvifen.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理
 */
public class ImageUtil {
	/**
	 * 压缩图片：按比例缩小到不超过maxWidth x maxHeight，存为JPEG
	 *
	 * @param srcPath  原图路径
	 * @param destPath 目标路径
	 */
	public static void doCompress(String srcPath, String destPath, int maxWidth, int maxHeight) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the width and height and allocates no pixels.
		options.inJustDecodeBounds = true;
		decode(srcPath, options);
		// 先按2的幂采样，减少内存占用
		int sampleSize = 1;
		// Example: a 4000x3000 image with a 1000x1000 limit: 2000x1500 fits the test, so the
		// sample size is 2; 1000x750 fails the height test, so the loop stops and the image
		// decodes at 2000x1500.
		while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = decode(srcPath, options);
		if (bitmap == null) {
			throw new IOException("无法解析图片: " + srcPath);
		}
		// Continuing the example: min(1000/2000, 1000/1500) = 0.5 gives 1000x750; a scale of 1 or
		// more leaves the bitmap unchanged, so it is never enlarged.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		if (scale < 1) {
			// Math.max(1, ...) keeps each side at least 1px for very narrow images.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			bitmap.recycle();
			bitmap = scaled;
		}
		FileOutputStream out = new FileOutputStream(destPath);
		try {
			// Quality 80; the output is closed and the bitmap recycled even if compressing fails.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			out.close();
			bitmap.recycle();
		}
	}

	private static Bitmap decode(String path, BitmapFactory.Options options) throws IOException {
		// Opens a new stream for each decode, because the bounds pass consumes the first one.
		FileInputStream in = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
