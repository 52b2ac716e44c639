/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.PlatformActionListener: hears how a share ended.
 * Called on the main thread.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> result);

	void onError(Platform platform, int action, Throwable error);

	void onCancel(Platform platform, int action);
}
