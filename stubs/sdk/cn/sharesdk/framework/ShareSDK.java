/*
 * Stand-in for the ShareSDK social sharing library (cn.sharesdk.framework.ShareSDK). No social
 * network is reachable here; see Platform.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/** Nothing to set up: there is no network to register the app with. */
	public static void initSDK(Context context) {
	}

	/** The platform of that name (WechatMoments.NAME, Wechat.NAME, SinaWeibo.NAME). */
	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
