/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.Platform: one social network to share to. None
 * is reachable here, so share always ends in onError, told on the main thread (the app's
 * listener dismisses a dialog and shows a toast there).
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

public class Platform {

	private static final int ACTION_SHARE = 9;

	/** What to share; nothing is sent, so nothing is kept. */
	public static class ShareParams {
		public void setText(String text) {
		}

		public void setTitle(String title) {
		}

		public void setUrl(String url) {
		}
	}

	private final String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		final PlatformActionListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onError(Platform.this, ACTION_SHARE,
						new IllegalStateException(name + " is not reachable"));
			}
		});
	}
}
