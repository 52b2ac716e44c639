/*
 * Writes bitmaps as PNG files to external storage and decodes image files into bitmaps scaled down
 * toward a target size. The save methods do nothing unless external storage reports it is mounted.
 */
package com.zalrevan.sisa.circle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {
	/**
	 * Joins the directory and file name, then writes the bitmap there; a null bitmap leaves an
	 * empty file.
	 */
	public static void savePhotoToSDCard(Bitmap photoBitmap, String path,
			String photoName) {
		if (checkSDCardAvailable()) {
			File photoFile = new File(path, photoName);
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null && photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
						fileOutputStream)) {
					fileOutputStream.flush();
				}
			} catch (Exception e) {
				// Removes the partly written file when opening or compressing throws.
				photoFile.delete();
				e.printStackTrace();
			} finally {
				try {
					// If the stream was never opened this throws, and the catch just prints it.
					fileOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	public static void savePhotoToSDCard(Bitmap photoBitmap, String path) {
		if (checkSDCardAvailable()) {
			File photoFile = new File(path);
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(photoFile);
				if (photoBitmap != null && photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
						fileOutputStream)) {
					fileOutputStream.flush();
				}
			} catch (Exception e) {
				photoFile.delete();
				e.printStackTrace();
			} finally {
				try {
					fileOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}

	public static boolean checkSDCardAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Reads only the bounds first, then sets inSampleSize to the larger width or height ratio,
	 * truncated. For example, 2500x1000 into 1000x1000 gives ratios 2.5 and 1.0, so 2. If the
	 * image already fits, the ratio stays 0, which the decoder treats as 1. If decoding returns
	 * null, getWidth throws, the catch runs, and null is returned.
	 */
	public static final Bitmap convertToBitmap(String path, int w, int h) {
		Bitmap bmp = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// 设置为ture只获取图片大小
			opts.inJustDecodeBounds = true;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// 返回为空
			BitmapFactory.decodeFile(path, opts);
			int width = opts.outWidth;
			int height = opts.outHeight;
			float scaleWidth = 0.f, scaleHeight = 0.f;
			if (width > w || height > h) {
				// 缩放
				scaleWidth = ((float) width) / w;
				scaleHeight = ((float) height) / h;
			}
			opts.inJustDecodeBounds = false;
			float scale = Math.max(scaleWidth, scaleHeight);
			opts.inSampleSize = (int) scale;
			Bitmap decoded = BitmapFactory.decodeFile(path, opts);
			bmp = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
					decoded.getHeight(), null, true);
			if (bmp == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bmp = null;
		}
		return bmp;
	}

}
