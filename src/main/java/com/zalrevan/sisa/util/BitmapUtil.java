/*
 * Loads, caches, transforms and encodes bitmaps. LoadAndCacheBitmap and saveBitmapToFile do their
 * file and network work through AsyncUtil and report back on the main thread. Both name cache
 * files with getFile, so a bitmap saved under a name is found again by getBitmapFromFileIfExist
 * with the same dir and name. BitmapCache is a separate in-memory LRU for Volley's ImageLoader.
 * The remaining methods are plain transforms: scaling, a centred circular crop, and JPEG-to-Base64
 * encoding.
 */
package com.zalrevan.sisa.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.zalrevan.sisa.Interface.HttpListener;
import com.zalrevan.sisa.config.MyConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具：下载并缓存到 MyConfig.FILE_PATH/<dir>/，文件名取自图片url的MD5；缩放、圆形裁剪、转Base64。
 */
public class BitmapUtil {

	/**
	 * 保存图片的结果，在主线程回调
	 */
	public interface CallBack {
		void onSuccess();

		void onFailure();
	}

	/**
	 * Volley ImageLoader 用的内存缓存
	 */
	public static class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> cache;

		public BitmapCache() {
			// The budget is one eighth of the heap limit in bytes, and sizeOf charges each bitmap
			// its byte count. For example, a 256 MB limit gives a 32 MB cache, which holds about
			// eight 1024x1024 ARGB_8888 bitmaps at 4 MB each.
			cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getByteCount();
				}
			};
		}

		@Override
		public Bitmap getBitmap(String url) {
			// 没有url的图片不在缓存中
			return url == null ? null : cache.get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			if (url != null) {
				cache.put(url, bitmap);
			}
		}
	}

	/**
	 * 图片转为JPEG字节的Base64（不换行），用于上传
	 */
	public static String Bitmap2String(Bitmap bitmap) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90. JPEG has no alpha channel, so any transparency is lost.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return new String(Base64.encode(out.toByteArray(), Base64.NO_WRAP), "UTF-8");
	}

	/**
	 * 先读本地缓存，没有则从网络下载并存入 MyConfig.FILE_PATH/dir。回调总在主线程：OnStart，然后 OnSuccess 或 OnFailure
	 */
	public static void LoadAndCacheBitmap(Context context, final String url, final String dir,
			final HttpListener.OnEntityConnectListener<Bitmap> listener) {
		// Called synchronously on the caller's thread, before any background work starts.
		listener.OnStart();
		AsyncUtil.execute(new AsyncUtil.CallBack() {
			Bitmap bitmap;

			@Override
			public void onPrepare() {
			}

			@Override
			public void onDoInBackground() {
				// An empty url or the literal "null" leaves bitmap null, so onFinished reports
				// OnFailure.
				if (TextUtils.isEmpty(url) || url.equals("null")) {
					return;
				}
				bitmap = getBitmapFromFileIfExist(dir, url);
				if (bitmap == null) {
					byte[] data = download(url);
					if (data != null) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						// Only bytes that decode are written to disk, and they are the downloaded
						// bytes, not a re-encoding. A bad download therefore leaves no file that
						// would later read back as null.
						if (bitmap != null) {
							writeFile(getFile(dir, url), data);
						}
					}
				}
			}

			@Override
			public void onFinished() {
				if (bitmap != null) {
					listener.OnSuccess(bitmap);
				} else {
					listener.OnFailure(new HttpBase.ErrorCode(-2, "下载图片失败"));
				}
			}
		});
	}

	/**
	 * 读取 MyConfig.FILE_PATH/dir 下以name（图片url）保存的图片，不存在时返回null
	 */
	public static Bitmap getBitmapFromFileIfExist(String dir, String name) {
		File file = getFile(dir, name);
		// isFile is false both for a missing path and for a directory.
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// decodeStream returns null for content it cannot decode, which callers treat the same
			// as a missing file.
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtil.close(in);
		}
	}

	/**
	 * 在后台把图片以PNG存到 MyConfig.FILE_PATH/dir 下，文件名与 getBitmapFromFileIfExist 相同
	 */
	public static void saveBitmapToFile(final Bitmap bitmap, final String dir, final String name, final CallBack callBack) {
		AsyncUtil.execute(new AsyncUtil.CallBack() {
			boolean saved;

			@Override
			public void onPrepare() {
			}

			@Override
			public void onDoInBackground() {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// && skips the write when compression fails, so saved is true only when both steps
				// succeed.
				saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) && writeFile(getFile(dir, name), out.toByteArray());
			}

			@Override
			public void onFinished() {
				if (saved) {
					callBack.onSuccess();
				} else {
					callBack.onFailure();
				}
			}
		});
	}

	/**
	 * 按比例缩放
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, float sx, float sy) {
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sy);
		// filter=true smooths the resampling. For example, sx=sy=0.5 on a 200x100 bitmap gives
		// 100x50.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 取图片中间的正方形，缩放为 size x size 的圆形图片
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap, int size) {
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The circle is drawn first as the destination; SRC_IN then keeps the bitmap only where
		// the circle has pixels.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int side = Math.min(w, h);
		// Takes the centre square of the source. For a 300x200 bitmap, side is 200 and src is
		// (50,0)-(250,200).
		Rect src = new Rect((w - side) / 2, (h - side) / 2, (w - side) / 2 + side, (h - side) / 2 + side);
		canvas.drawBitmap(bitmap, src, new Rect(0, 0, size, size), paint);
		return output;
	}

	private static File getFile(String dir, String name) {
		// The MD5 of name becomes the file name, so any url maps to a 32-character name without
		// path separators. FILE_PATH and dir are joined with no separator added.
		return new File(MyConfig.FILE_PATH + dir, PasswordUtil.getMD5(name));
	}

	private static boolean writeFile(File file, byte[] data) {
		// Creates the cache directory on first write. The mkdirs result is ignored; a failure
		// surfaces as an IOException from the stream.
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			IOUtil.close(out);
		}
	}

	private static byte[] download(String url) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 10-second limits for both connecting and reading.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 gives null, which callers treat as a failed download.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			IOUtil.close(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
