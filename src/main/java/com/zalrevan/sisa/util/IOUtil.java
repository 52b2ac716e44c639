/*
 * Stream helpers: turns a file or content Uri into a readable file path, and closes streams while
 * ignoring failures.
 */
package com.zalrevan.sisa.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写
 */
public class IOUtil {

	/**
	 * 取得Uri对应的可读文件路径。file: 直接返回路径；content: 把内容复制到缓存目录，返回该文件路径；失败返回null
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		String scheme = uri.getScheme();
		// A Uri without a scheme is treated as a plain path.
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		// Every content Uri is copied to this same cache file, so each call overwrites the
		// previous copy.
		File file = new File(context.getCacheDir(), "picked_image");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Both streams are closed whatever happens; close accepts null when opening a stream
			// failed.
			close(in);
			close(out);
		}
	}

	/**
	 * 关闭流；为null或关闭失败时不做处理
	 */
	static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
